package la.sideka.naastenka

import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One board: its notes, newest first, with reactions; the composer; Share and Edit. Opened with
 * [compose], it starts in the composer (asking for a name first when none is set).
 */
@Composable
fun BoardScreen(board: BoardConfig, compose: Boolean, onBack: () -> Unit, onShare: () -> Unit, onEdit: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val snapshot = remember(board.id) { mutableStateOf<Snapshot?>(Store.snapshot(context, board.id)) }
    val content = remember(board.id) { mutableStateOf<BoardContent?>(Store.content(context, board.id)) }
    val draft = remember { mutableStateOf("") }
    val posting = remember { mutableStateOf(PostPhase.IDLE) }
    val postError = remember { mutableStateOf<String?>(null) }
    var naming by remember { mutableStateOf(compose && board.isConfigured && !board.canPost) }
    var reacting by remember { mutableStateOf<Note?>(null) }
    val focus = remember { FocusRequester() }
    val onChanged = { snapshot.value = Store.snapshot(context, board.id) }

    // Read on open, and again whenever something changed.
    LaunchedEffect(board.id, Live.tick) { boardScreenLoad(context, board, onChanged, snapshot, content) }
    LaunchedEffect(Unit) { if (compose && board.canPost) focus.requestFocus() }

    val send = boardPostAction(board.canPost, scope, posting, postError, context, board, draft, view, snapshot, content)
    // Notes come from the opened content, which knows each note's slot and who reacted.
    val notes = board.visible(content.value?.shown().orEmpty())
    val shot = snapshot.value ?: Snapshot()

    Column(Modifier.fillMaxSize()) {
        AppBar(board.title, onBack) {
            if (board.isConfigured) TextButton(onClick = onShare) { Text("Share", color = Moss.accent) }
            TextButton(onClick = onEdit) { Text("Edit", color = Moss.accent) }
        }
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(8.dp).clip(CircleShape)
                    .background(Color(Status.color(board, shot, board.id in Live.refreshing, false))),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                if (shot.syncedAt == 0L) "never fetched" else "fetched ${Repo.ago(shot.syncedAt)}",
                color = Moss.ink3, fontSize = 12.sp,
            )
        }
        if (shot.problem.isNotBlank()) {
            Text(shot.problem, color = Moss.accent, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }
        if (board.isPending) {
            Text(
                "Waiting for the server to approve this board. It opens here once it is approved.",
                color = Moss.ink2, fontSize = 14.sp, modifier = Modifier.padding(16.dp),
            )
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(notes, key = { it.slot.ifEmpty { it.author } }) { note ->
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Moss.card)
                        .clickable(enabled = board.canPost) { reacting = if (reacting == note) null else note }
                        .padding(14.dp),
                ) {
                    Row {
                        Text(note.author, color = Moss.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        Text(Repo.ago(note.at), color = Moss.ink3, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(note.text, color = Moss.ink, fontSize = 16.sp)
                    if (note.reactionLine.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        Text(note.reactionLine, color = Moss.ink2, fontSize = 13.sp)
                    }
                    if (reacting == note) {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                            board.reactions.filter { it.isNotBlank() }.forEach { emoji ->
                                TextButton(onClick = {
                                    reacting = null
                                    scope.launch {
                                        Repo.react(context, board, note, emoji).onFailure { Live.toast = it.message ?: "Could not react." }
                                        content.value = Store.content(context, board.id)
                                        onChanged()
                                    }
                                }) { Text(emoji, fontSize = 18.sp) }
                            }
                            if (note.author == Crypto.cleanName(board.author)) {
                                TextButton(onClick = {
                                    reacting = null
                                    scope.launch {
                                        withContext(Dispatchers.IO) { runCatching { Repo.clear(context, board, note.author) } }
                                            .onFailure { Live.toast = it.message ?: "Could not erase the note." }
                                        boardScreenRead(context, board, onChanged, snapshot, content)
                                    }
                                }) { Text("Erase", color = Moss.accent) }
                            }
                        }
                    }
                }
            }
        }
        if (board.isConfigured) {
            Column(Modifier.padding(16.dp)) {
                postError.value?.let { Text(it, color = Moss.accent, fontSize = 13.sp) }
                if (board.canPost) {
                    OutlinedTextField(
                        value = draft.value,
                        onValueChange = { draft.value = it; posting.value = PostPhase.IDLE },
                        placeholder = { Text("Write a note as ${board.author}", color = Moss.ink3) },
                        modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    )
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = send,
                        enabled = draft.value.isNotBlank() && posting.value != PostPhase.SENDING,
                        colors = ButtonDefaults.buttonColors(containerColor = Moss.clay),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            when (posting.value) {
                                PostPhase.SENDING -> "Sending…"
                                PostPhase.SENT -> "Sent — post again"
                                else -> "Post"
                            },
                            color = Moss.ink,
                        )
                    }
                } else {
                    Button(onClick = { naming = true }, modifier = Modifier.fillMaxWidth()) { Text("Pick your name to write") }
                }
            }
        }
    }
    if (naming) NameDialog(board) { naming = false }
}

/** Refreshes the board from its server, then shows what this phone now holds of it. */
suspend fun boardScreenRead(
    context: Context,
    board: BoardConfig,
    onChanged: () -> Unit,
    snapshot: MutableState<Snapshot?>,
    content: MutableState<BoardContent?>,
) {
    Repo.refresh(context, board)
    content.value = Store.content(context, board.id)
    snapshot.value = Store.snapshot(context, board.id)
    onChanged()
}

/** Posts the draft as the board's author; the draft is kept when it fails, with the reason. */
fun boardScreenPost(
    canPost: Boolean,
    scope: CoroutineScope,
    posting: MutableState<PostPhase>,
    postError: MutableState<String?>,
    context: Context,
    board: BoardConfig,
    draft: MutableState<String>,
    view: View,
    snapshot: MutableState<Snapshot?>,
    content: MutableState<BoardContent?>,
) {
    val text = draft.value.trim()
    if (!canPost || text.isEmpty()) return
    posting.value = PostPhase.SENDING
    postError.value = null
    scope.launch {
        Repo.post(context, board, text).onSuccess {
            draft.value = ""
            posting.value = PostPhase.SENT
            view.post { view.clearFocus() }
        }.onFailure {
            postError.value = it.message ?: "Could not post."
            posting.value = PostPhase.FAILED
        }
        content.value = Store.content(context, board.id)
        snapshot.value = Store.snapshot(context, board.id)
    }
}
