/*
 * Formats guest and invite data for display and draws parts of a numbered step flow in Compose.
 * The extension helpers pick fallback names and build countdown text. Step draws one card whose
 * look comes from the StepState that step() chooses. Words shows a code, and PollWhile keeps
 * refreshing Live from Repo while it is active.
 */
package la.sideka.naastenka

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Sets the gap between check-ins in PollWhile, and the first check-in also waits this long.
 */
private const val POLL_MS = 4000L

/**
 * Tries displayName, then inviteName, then a fixed phrase, so the result is never null.
 */
fun BlessedGuest.nameShown(): String = displayName ?: inviteName ?: "a neighbour"

fun BlessedGuest.youAre(): String = inviteName ?: "a neighbour"

/**
 * Prefers leftOn over pendingLeftOn, and is null only when both are null.
 */
val BlessedGuest.leftOnShown: String?
    get() = leftOn ?: pendingLeftOn

val InvitedByYou.nameShown: String
    get() = aliasName ?: inviteAlias ?: uri

fun ScheduledGuest.countdown(): String {
    // endsAt is compared in seconds, and a deadline that has passed is clamped to zero.
    val secs = (endsAt - System.currentTimeMillis() / 1000).coerceAtLeast(0)
    val mins = secs / 60
    // For example, 3725 s gives 62 mins, which shows as "leaves in 1h 02m", while 59 mins shows as
    // "leaves in 59m".
    return if (mins >= 60) {
        "leaves in %dh %02dm".format(mins / 60, mins % 60)
    } else {
        "leaves in %dm".format(mins)
    }
}

/** One numbered step card; only the current step shows its [body]. */
@Composable
private fun Step(
    n: Int,
    title: String,
    state: StepState,
    total: Int = 3,
    body: @Composable ColumnScope.() -> Unit = {},
) {
    // The NOW step gets the card background and the accent label, and LATER steps drop to 45%
    // opacity.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (state == StepState.NOW) Moss.card else Color.Transparent)
            .padding(14.dp)
            .alpha(if (state == StepState.LATER) 0.45f else 1f)
    ) {
        Text(
            "STEP $n OF $total" + (if (state == StepState.DONE) "  \u2713" else ""),
            color = if (state == StepState.NOW) Moss.accent else Moss.ink3,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            title,
            color = Moss.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (state == StepState.NOW) {
            Spacer(Modifier.height(8.dp))
            body()
        }
    }
}

/**
 * done is checked first, so a finished step never shows its body even when now is also true.
 */
private fun step(done: Boolean, now: Boolean): StepState = when {
    done -> StepState.DONE
    now -> StepState.NOW
    else -> StepState.LATER
}

/** Shows a hyphenated word code with spaces, in monospace. */
@Composable
private fun Words(s: String) = Text(
    s.replace('-', ' '),
    color = Moss.ink,
    fontSize = 22.sp,
    fontFamily = FontFamily.Monospace,
)

/** While [active], checks in with the repo once per [POLL_MS] and publishes
 *  the result to [Live]; stops when the effect leaves the composition. */
@Composable
private fun PollWhile(active: Boolean, every: Any?) {
    val ctx = LocalContext.current
    // Keying on active and every restarts the loop, and its delay, whenever either value changes.
    // When active is false the loop never runs.
    LaunchedEffect(active, every) {
        while (active) {
            delay(POLL_MS)
            Live.asks = Repo.checkIn(ctx)
            // The counter changes on every check-in, even when asks is the same as before.
            Live.tick++
        }
    }
}
