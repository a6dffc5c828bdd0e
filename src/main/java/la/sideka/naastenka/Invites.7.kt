/*
 * Renders the invite join sheet as a scrollable column of four numbered steps. Each step's state
 * is derived from the caller-owned pendingJoin and joined states plus canJoin, so progress moves
 * from naming and joining, to reading the words while a join is pending, to the final step once
 * joined. Only the name field writes back to shared state.
 */
package la.sideka.naastenka

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of the join sheet: the server the board lives on, the four join steps, and the
 * latest status line when there is one.
 */
@Composable
private fun JoinSheetContent(context: Context, p: String?, hp: String?, canJoin: Boolean, pendingJoin: MutableState<PendingJoin?>, name: MutableState<String>, knownServer: Boolean, joined: MutableState<Boolean>, invite: Invite, status: MutableState<String>) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The server title comes from p, falling back to hp when p is null.
        Text(text = "on ${Store.server(context, p ?: hp).title}", color = Moss.ink3, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))

        // The two flags here are opposites, so exactly one holds: a null pendingJoin gives (false,
        // true), a non-null one gives (true, false).
        Step(1, "Your name on this board.",
            state = step(pendingJoin.value != null, pendingJoin.value == null),
            total = 4) {
            NameField(name.value, { setName(name, it) }, false)
        }

        // The second flag also requires canJoin, so with no pending join and canJoin false, both
        // flags are false.
        Step(2, "Join the board.",
            state = step(pendingJoin.value != null, pendingJoin.value == null && canJoin),
            total = 4) {
            Text(text = "The link works once. Joining shows you four words; whoever invited you sees the same four if this link reached you and not somebody else.",
                color = Moss.ink2, fontSize = 13.sp)
            // The invite's server is not in the list yet; joining adds it.
            if (!knownServer && p != null) {
                Spacer(Modifier.height(6.dp))
                // A Server is built from p only to read its host for display.
                Text(text = "This board lives on ${Server("", p).host}, which is not in your list of servers. Joining adds it.",
                    color = Moss.accent, fontSize = 13.sp)
            }
        }

        // The words exist only once a join is pending, so they live on the step that waits.
        Step(3, "Read the four words to whoever invited you.",
            state = step(joined.value, pendingJoin.value != null && !joined.value),
            total = 4) {
            // The words render only while pendingJoin is non-null, but the explanation and the
            // waiting line below render regardless.
            pendingJoin.value?.let { Words(it.phrase) }
            Text(text = "Read these four words to whoever invited you. They see words too, and let you in when they match. The board appears in your list then.",
                color = Moss.ink2, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Text(text = "Waiting for them to let you in\u2026", color = Moss.ink3, fontSize = 12.sp)
        }

        // The first flag is always false here. The second flag follows joined.
        Step(4, "They let you in, and the board appears in your list.",
            state = step(false, joined.value),
            total = 4) {
            // The title is looked up among stored boards by invite.board. When no board matches,
            // the text reads "the board".
            val title = Store.boards(context).find { it.boardId == invite.board }?.title ?: "the board"
            Text(text = "You are on $title.", color = Moss.ink2, fontSize = 13.sp)
        }

        // Both an empty status and a whitespace-only status hide the spacer and the line.
        if (status.value.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(text = status.value, color = Moss.accent, fontSize = 13.sp)
        }
    }
}

/**
 * Writes the edited text into the caller-owned name state, which NameField reads back on
 * recomposition.
 */
private fun setName(name: MutableState<String>, value: String) { name.value = value }
