package la.sideka.naastenka

import android.content.Context

/** Decline an invite ask, drop it from the waiting asks and report that nobody was let in. */
suspend fun declineAsk(context: Context, ask: InviteAsk, onDone: (Boolean) -> Unit) {
  Repo.decline(context, ask)
  Live.asks = Live.asks.filter { it.invite != ask.invite }
  onDone(false)
}
