package la.sideka.naastenka

import android.content.Context

/**
 * Sets the author's reaction on a note and writes the author's reaction record
 * to the board. Any earlier reaction of the author on the same note is
 * replaced, and an empty emoji removes it. The cached content and snapshot are
 * updated afterwards.
 */
suspend fun reactIo(
    board: BoardConfig, context: Context, note: Note, emoji: String,
): Result<Unit> = try {
    val (keys, address) = Repo.need(board)
    val author = Crypto.cleanName(board.author) ?: error("Set a name to sign with first.")
    val slot = keys.slot("react", author)
    val key = Crypto.b64u(slot)
    val content = Store.content(context, board.id)
    // A slot now holding a different note id also counts as gone.
    val existing = content.reactions[key]?.r.orEmpty()
        // Entries whose note is no longer on the board are ghosts and dropped here.
        .filter { content.notes[it.s]?.id == it.id }
        .filterNot { it.s == note.slot && it.id == note.id }
    val entries = if (emoji.isEmpty()) existing else existing + ReactionEntry(note.slot, note.id, emoji)
    val stored = ReactionRecord(author, Repo.stamp(context, board.base), entries)
    Repo.writeSlot(context, board, keys, address, slot, stored.json())
    val updated = content.copy(reactions = content.reactions + (key to stored))
    Store.save(context, board.id, updated)
    val snapshot = Store.snapshot(context, board.id)
    // Visible notes are recomputed from the updated content so the snapshot includes the new
    // reaction.
    Store.save(context, board.id, snapshot.copy(notes = board.visible(updated.shown())))
    Result.success(Unit)
} catch (e: Exception) {
    Result.failure(e)
}
