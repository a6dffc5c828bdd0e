package la.sideka.naastenka

import android.content.Context

/** Fetches the pending asks and bumps the tick so the screen redraws. */
suspend fun checkInAsks(context: Context) {
    // Assigned before the tick bump, so the redraw it prompts sees the new asks.
    Live.asks = Repo.checkIn(context)
    Live.tick++
}
