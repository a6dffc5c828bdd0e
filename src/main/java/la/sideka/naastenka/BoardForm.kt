package la.sideka.naastenka

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Editing a board: its name and reactions (sealed to the server for everybody), your name on it,
 * the authors you have muted; checking the connection, and leaving.
 */
@Composable
fun BoardForm(board: BoardConfig, onBack: () -> Unit, onRemoved: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val nameState = remember { mutableStateOf(board.name) }
    val emojiState = remember { mutableStateOf(board.emoji.joinToString(" ")) }
    val authorState = remember { mutableStateOf(board.author) }
    val mutedState = remember { mutableStateOf(board.muted) }
    val savingState = remember { mutableStateOf(false) }
    val resultState = remember { mutableStateOf("") }
    val testingState = remember { mutableStateOf(false) }
    // Everybody who wrote on the board, and whoever is muted already.
    val authors = remember(board.id) {
        (Store.content(context, board.id).shown().map { it.author } + board.muted).distinct()
    }
    val emoji = BoardContent.emojiList(emojiState.value)
    val settingsChanged = nameState.value.trim() != board.name || emoji != board.emoji
    val onSave = BoardFormSaveAction(context, board, scope, savingState, authorState, mutedState, settingsChanged, emoji, onBack, nameState)

    Column(Modifier.fillMaxSize()) {
        AppBar("Edit ${board.title}", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Field("Board name", nameState.value, { nameState.value = it }, "A name everybody sees")
            Spacer(Modifier.height(8.dp))
            Field("Reactions", emojiState.value, { emojiState.value = it }, "👍 ❤️ 😂")
            Spacer(Modifier.height(12.dp))
            NameField(authorState.value, { authorState.value = it })
            if (authors.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                Heading("MUTED AUTHORS")
                authors.forEach { author ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(author, color = Moss.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        Switch(
                            checked = author in mutedState.value,
                            onCheckedChange = BoardListSwitchAction {
                                mutedState.value = if (author in mutedState.value) mutedState.value - author else mutedState.value + author
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = onSave,
                enabled = !savingState.value,
                colors = ButtonDefaults.buttonColors(containerColor = Moss.clay),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (savingState.value) "Saving…" else "Save", color = Moss.ink) }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = {
                        testingState.value = true
                        scope.launch { BoardFormCheckAction(context, board, resultState, testingState)() }
                    },
                    enabled = !testingState.value,
                ) { Text(if (testingState.value) "Checking…" else "Check connection", color = Moss.ink) }
                OutlinedButton(onClick = { scope.launch { BoardFormLeaveAction(context, board, onRemoved)() } }) {
                    Text("Leave board", color = Moss.accent)
                }
            }
            if (resultState.value.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(resultState.value, color = Moss.ink2, fontSize = 13.sp)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Saves the form: name and reactions go to the server sealed (only when they changed), then your
 * name and the muted authors are written on this phone. A new name keeps the old one as
 * staleAuthor, so the next post clears the old slot.
 */
fun save(
    context: Context,
    board: BoardConfig,
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    authorState: MutableState<String>,
    mutedState: MutableState<List<String>>,
    settingsChanged: Boolean,
    emoji: List<String>,
    onDone: () -> Unit,
    nameState: MutableState<String>,
) {
    savingState.value = true
    scope.launch {
        val sent = if (settingsChanged) Repo.saveSettings(context, board, nameState.value.trim(), emoji) else Result.success(Unit)
        sent.onFailure { Live.toast = it.message ?: "Could not save the board's name." }
        val author = Crypto.cleanName(authorState.value) ?: board.author
        // Store.upsert keeps a stored author, so the list is written whole.
        Store.save(context, Store.boards(context).map {
            if (it.id != board.id) it
            else it.copy(
                author = author,
                staleAuthor = if (author != board.author && board.author.isNotBlank()) board.author else it.staleAuthor,
                muted = mutedState.value,
            )
        })
        savingState.value = false
        Live.tick++
        if (sent.isSuccess) onDone()
    }
}
