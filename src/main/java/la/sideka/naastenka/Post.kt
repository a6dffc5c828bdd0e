package la.sideka.naastenka

import android.content.Context
import kotlinx.coroutines.CancellationException

/**
 * Signs a note, writes it to the author's slot on the board, caches it locally
 * and then refreshes the board.
 */
suspend fun postIo(board: BoardConfig, text: String, context: Context): Result<Unit> = try {
    val (keys, address) = Repo.need(board)
    val author = Crypto.cleanName(board.author) ?: error("Set a name to sign with first.")
    val slot = keys.slot("note", author)
    val stored = NoteRecord(author, text, Repo.stamp(context, board.base), Crypto.b64u(Crypto.bytes(16)))
    Repo.writeSlot(context, board, keys, address, slot, stored.json())
    val content = Store.content(context, board.id)
    Store.save(context, board.id, content.copy(notes = content.notes + (Crypto.b64u(slot) to stored)))
    // After a name change the former author's slot is cleared; the stale name
    // is only forgotten once that worked.
    if (!board.staleAuthor.isBlank() && board.staleAuthor != author) {
        // A failed clear is swallowed; keeping the stale name lets a later post try again.
        if (runCatching { Repo.clear(context, board, board.staleAuthor) }.isSuccess) {
            Store.upsert(context, board.copy(staleAuthor = ""))
        }
    } else if (!board.staleAuthor.isBlank()) {
        // The stale name is the current author, whose slot was just written, so it is only
        // forgotten.
        Store.upsert(context, board.copy(staleAuthor = ""))
    }
    Repo.refresh(context, Store.board(context, board.id) ?: board)
    Result.success(Unit)
} catch (e: Exception) {
    if (e is CancellationException) throw e
    Result.failure(e)
}
