package la.sideka.naastenka

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Make sure the background refresh is scheduled.
        RefreshWorker.schedule(this)

        // Retire boards left over from the old version; returns how many
        // were dropped.
        val purged = Store.retireOldBoards(this)

        // Invite link the app was opened with, if any.
        val data = intent?.data
        // Null when the app was not opened from a link, which skips the retired-invite check.
        val deepInvite = data?.toString()

        // Old-format invite links no longer work — say so right away.
        if (deepInvite != null && Invite.isRetired(deepInvite)) {
            // The retired-invite message takes precedence; when both conditions hold, the purge
            // notice is not shown, since only one toast is set.
            Live.toast = "That is an invite from the old version, which no longer works. Ask for a new link."
        } else if (purged > 0) {
            Live.toast = "Boards from the old version can't be read any more — ask for new invites."
        }

        setContent {
            MaterialTheme(colorScheme = naastenkaColors()) {
                // Open a board directly, or jump straight into the composer.
                val shortcutBoard = intent?.getStringExtra(EXTRA_BOARD)
                // The intent may be null, so comparing with true turns a missing intent into
                // false.
                val wantCompose = intent?.getBooleanExtra(EXTRA_COMPOSE, false) == true
                App(shortcutBoard, wantCompose, Invite.fromUri(data))
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Recreate so onCreate runs again with the new intent.
        setIntent(intent)
        recreate()
    }

    override fun onResume() {
        super.onResume()
        // Check in and refresh all boards every time the app comes to the
        // foreground.
        lifecycleScope.launch {
            Live.asks = Repo.checkIn(applicationContext)
            // Bumped once after check-in and again after the refresh; refreshAll starts only after
            // checkIn has returned.
            Live.tick = Live.tick + 1
            Repo.refreshAll(applicationContext)
            Live.tick = Live.tick + 1
        }
    }

    companion object {
        /** Intent extra naming the board to open directly. */
        const val EXTRA_BOARD = "board"

        /** Intent extra: open straight into the composer. */
        const val EXTRA_COMPOSE = "compose"
    }
}
