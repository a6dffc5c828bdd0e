/*
 * Renders the screen pieces for joining a board from an invite. A card shows either the words to
 * read aloud while a join waits or the problem that stopped it. A sheet button starts a join, or
 * closes the sheet once a join is pending. A dismiss button appears only when no join is pending.
 * JoinSheetButton writes its results into MutableState holders the caller owns, so the caller's
 * pending join decides which of these buttons is shown.
 */
package la.sideka.naastenka

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun JoinCard(join: PendingJoin, onDismiss: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Moss.card)
            .padding(14.dp),
    ) {
        // A blank problem means the join is still waiting. Any non-blank text switches the card to
        // the failed state, showing the problem instead of the phrase.
        Text(
            if (join.problem.isBlank()) "Joining a board — step 3 of 4" else "Not joined",
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Moss.ink,
        )
        Spacer(Modifier.height(6.dp))
        if (join.problem.isNotBlank()) {
            Text(join.problem, fontSize = 13.sp, color = Moss.accent)
        } else {
            Words(join.phrase)
            Text(
                "Read these to whoever invited you. When they let you in, the board appears here.",
                fontSize = 12.sp, color = Moss.ink3,
            )
        }
        // Both states call the same onDismiss; only the label changes.
        Text(
            if (join.problem.isBlank()) "Stop waiting" else "Dismiss",
            fontSize = 13.sp,
            color = Moss.accent,
            modifier = Modifier.align(Alignment.End).clickable { onDismiss() }.padding(top = 6.dp),
        )
    }
}

@Composable
fun JoinSheetButton(
    phrase: String?,
    isValidPhrase: Boolean,
    scope: CoroutineScope,
    fromLink: Boolean,
    context: Context,
    invite: Invite?,
    onDismiss: () -> Unit,
    pendingJoinState: MutableState<PendingJoin?>,
    joiningState: MutableState<Boolean>,
    codeState: MutableState<String>,
    stillLookingState: MutableState<Boolean>,
    doneState: MutableState<Boolean>,
) {
    val pendingJoin by pendingJoinState
    var joining by joiningState
    var code by codeState
    var stillLooking by stillLookingState
    val done by doneState

    if (pendingJoin == null) {
        // Join is disabled while a join is running, and when the phrase is null or not valid.
        val canJoin = !joining && phrase != null && isValidPhrase
        // Setting joining before launching disables the button at once, so repeated taps cannot
        // start a second joinOrAdd.
        TextButton(
            onClick = {
                joining = true
                code = ""
                scope.launch {
                    // joinOrAdd reports back only through these callbacks. Joining stays true
                    // until onNotJoining fires. A non-null pending join replaces this button with
                    // the close button on the next recomposition.
                    joinOrAdd(
                        biesPhrase = phrase,
                        fromLink = fromLink,
                        context = context,
                        invite = invite,
                        onPendingJoin = { pendingJoinState.value = it },
                        onPhraseCleared = { code = "" },
                        onNotJoining = { joining = false },
                        onStillLooking = { stillLooking = true },
                    )
                }
            },
            enabled = canJoin,
        ) {
            Text(
                when {
                    // A running join outranks the link case, so fromLink with joining true shows
                    // "Joining…".
                    joining -> "Joining…"
                    fromLink -> "Join"
                    else -> "Add server and join"
                },
                color = Moss.accent,
            )
        }
    } else {
        // The label follows doneState, which this composable only reads and never sets.
        TextButton(onClick = onDismiss) {
            Text(
                if (done) "Done" else "Close — keep waiting",
                color = Moss.accent,
            )
        }
    }
}

@Composable
fun DismissButton(pendingJoin: PendingJoin?, onDismiss: () -> Unit) {
    // Hidden while a join is pending, because JoinSheetButton then shows its own close button.
    if (pendingJoin == null)
        TextButton(onClick = onDismiss) { Text("Dismiss") }
}
