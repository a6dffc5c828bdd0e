/*
 * Asks the server for a new board from the form's fields, then reports the result through a toast
 * and onAsked, or through the error state.
 */
package la.sideka.naastenka

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun createBoard(
    context: Context,
    emoji: MutableState<String>,
    title: MutableState<String>,
    author: MutableState<String>,
    server: MutableState<Server>,
    onAsked: () -> Unit,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    // Falls back to the default emoji when none were given.
    val palette = BoardContent.emojiList(emoji.value).ifEmpty {
        SettingsRecord.DEFAULT_EMOJI
    }
    // Title and author are trimmed before sending; the palette is not.
    val name = title.value.trim()
    val speaker = author.value.trim()
    Repo.createBoard(context, name, palette, speaker, server.value.url)
        .onSuccess {
        Live.toast = "Asked for ${it.title}. It shows as waiting until it is approved."
        onAsked()
    }.onFailure { error.value = it.message ?: "Could not ask for a board." }
    // Cleared after either result, once the toast or error is set.
    sending.value = false
}
