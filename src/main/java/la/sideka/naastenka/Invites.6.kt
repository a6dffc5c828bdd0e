/*
 * Two Compose dialogs that write to Store and then bump Live.tick so anything keyed on it
 * re-reads. NameDialog saves a cleaned name onto a stored board. JoinSheet normalizes the invite's
 * server and records a PendingJoin carrying that server and the cleaned name. It saves an unknown
 * server and schedules Task.DRAIN. A LaunchedEffect keyed on Live.tick then checks the stored join
 * receipts and boards to tell success from refusal. The join button turns into Open once the
 * invited board appears, and Cancel turns into Retry while a join is pending.
 */
package la.sideka.naastenka

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun NameDialog(config: BoardConfig, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val name = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val ok = Crypto.cleanName(name.value) != null
            val save = remember(context, config, onDismiss) {
                {
                    // A name that cleanName rejects saves nothing, but the dialog still closes
                    // below.
                    Crypto.cleanName(name.value)?.let {
                        // Re-reads the stored board and falls back to config, so fields stored
                        // since config was captured are kept and only yourName changes.
                        Store.upsert(
                            context,
                            (Store.board(context, config.id) ?: config).copy(yourName = it),
                        )
                        Live.tick++
                    }
                    onDismiss()
                }
            }
            TextButton(save, enabled = ok) { Text("Save") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text("Pick your name on ${config.title}", color = Moss.ink) },
        text = {
            NameField(name.value, { name.value = it }, false)
        },
        containerColor = Moss.paper,
    )
}

@Composable
fun JoinSheet(invite: Invite, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A blank server in the invite falls back to this fixed URL before normalizing.
    val url = invite.server.ifBlank { "https://api.board.example" }
    // null when the server isn't one the app accepts.
    val server = Server.normalize(url)
    val known = Store.servers(context).any { it.url == server }
    // Locks the join button while a join is being sent.
    var trouble by remember { mutableStateOf(false) }
    // Why the join can't go ahead, if it can't.
    val failure = remember {
        mutableStateOf(
            if (server == null) "This invite names a server this app won't talk to: $url"
            else ""
        )
    }
    val pending = remember { mutableStateOf<PendingJoin?>(null) }
    val fresh = remember { mutableStateOf(false) }
    // Prefills with the first previously used name, or an empty field when there is none.
    val name = remember { mutableStateOf(Names.used(context).firstOrNull().orEmpty()) }
    val ok = Crypto.cleanName(name.value) != null
    // Keep polling while a join is out and its board hasn't shown up yet.
    PollWhile(pending.value != null && !fresh.value, pending.value?.invite)

    // On each tick: the join is done once its board is stored, or the
    // server's refusal is shown.
    LaunchedEffect(
        Live.tick,
        pending.value,
    ) {
        // No receipt for this invite counts as done only once a board whose boardId equals
        // invite.board is stored. A receipt with a non-blank problem shows that text as the
        // failure.
        pending.value?.let { p ->
            val receipt = Store.joins(context).firstOrNull { it.invite == p.invite }
            when {
                receipt == null -> if (Store.boards(context).any { it.boardId == invite.board }) fresh.value = true
                receipt.problem.isNotBlank() -> {
                    failure.value = receipt.problem
                }
            }
        }
    }

    AlertDialog(
        onDismiss,
        title = { Text("Join a board", color = Moss.ink) },
        text = {
            Column {
                Text(
                    invite.name,
                    style = MaterialTheme.typography.headlineSmall,
                    color = Moss.ink,
                )
                Spacer(Modifier.height(8.dp))
                Signature(Names.name(context))
                Spacer(Modifier.height(12.dp))
                // This is either the unaccepted-server message set at creation or a refusal copied
                // from a receipt.
                if (failure.value.isNotBlank()) {
                    Helper(failure.value)
                    Spacer(Modifier.height(8.dp))
                }
                if (!known) {
                    // The server isn't one of the saved servers yet.
                    Helper(
                        buildAnnotatedString {
                            append("Board on ")
                            // Shows the normalized server when there is one, otherwise the raw
                            // invite URL.
                            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(server ?: url) }
                            append(" hands your name only to that server")
                        },
                    )
                    Spacer(Modifier.height(8.dp))
                }
                Helper("Joining hands your name to ${server ?: url}, typed in your device language so the server sorts it the same way")
                Spacer(Modifier.height(8.dp))
                NameField(name.value, { name.value = it }, pending.value != null)
            }
        },
        confirmButton = {
            TextButton(
                {
                    // Once the board has arrived, the same button reads Open and just closes the
                    // sheet.
                    if (fresh.value) {
                        onDismiss()
                    } else if (server != null) {
                        // Set before the coroutine and cleared only after Task.schedule returns,
                        // so the button stays disabled while scheduling.
                        trouble = true
                        failure.value = ""
                        // The !! depends on the button being enabled only when cleanName accepted
                        // the name.
                        pending.value = PendingJoin(
                            invite.copy(
                                server = server,
                                name = Crypto.cleanName(name.value)!!,
                            ),
                        )
                        // Saves the normalized server so later invites to it count as known.
                        if (!known) Store.upsertServer(context, server)
                        // Bumping the tick re-runs the receipt check at once, without waiting for
                        // polling.
                        Live.tick++
                        scope.launch {
                            Task.schedule(context, Task.DRAIN)
                            trouble = false
                        }
                    }
                },
                enabled = fresh.value || (ok && server != null && pending.value == null && !trouble),
            ) { Text(if (fresh.value) "Open" else "Join") }
        },
        dismissButton = {
            TextButton({ if (pending.value == null) onDismiss() else {
                // Retry clears the pending join, which stops PollWhile and re-enables Join. The
                // old failure text stays until the next Join clears it.
                pending.value = null
            } }) {
                Text(if (pending.value == null) "Cancel" else "Retry")
            }
        },
        containerColor = Moss.paper,
    )
}
