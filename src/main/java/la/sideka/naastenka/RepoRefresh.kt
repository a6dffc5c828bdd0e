/*
 * Refreshes one board from its server with a conditional GET, merges the returned slots and
 * settings into the stored content, and then saves both the content and a fresh snapshot before
 * reloading the widget. An unconfigured board returns an empty success without touching the
 * network. While the work runs, the board id sits in Live.refreshing, and the finally block
 * removes it again. On any exception, the last snapshot is kept, its problem text is set, and a
 * failure is returned.
 */
package la.sideka.naastenka

import android.content.Context

fun refreshIo(board: BoardConfig, context: Context): Result<List<Note>> {
    if (!board.isConfigured) return Result.success(emptyList())
    Live.refreshing = Live.refreshing + board.id
    return try {
        val (keys, address) = Repo.need(board)
        var mine = Store.content(context, board.id)
        // The stored etag is sent only when it is non-blank, so a 304 reply means the stored
        // content is still current.
        val precondition = if (mine.etag.isBlank()) emptyMap() else mapOf("If-None-Match" to mine.etag)
        val reply = Wire.call(context, board.base, "GET", "/v2/boards/$address", null, keys, precondition)
        // On a 304 reply the merge is skipped, but the unchanged content is still saved and
        // snapshotted.
        if (reply.status != 304) {
            val json = reply.json ?: throw Api.Refused("The server sent something that is not a board.")
            val slots = json.optJSONArray("slots")
            // Keep only slots whose id and ciphertext decode and whose id is 32 bytes long.
            val theirs = (0 until (slots?.length() ?: 0)).mapNotNull { index ->
                val entry = slots!!.optJSONObject(index) ?: return@mapNotNull null
                val id = Crypto.unb64u(entry.optString("slot")) ?: return@mapNotNull null
                val ciphertext = Crypto.unb64u(entry.optString("ct")) ?: return@mapNotNull null
                // A slot is dropped unless its id decodes to exactly 32 bytes; for example, a
                // 31-byte id is skipped rather than failing the refresh.
                if (id.size != 32) null else id to ciphertext
            }
            // An empty settings string gives null instead of being decoded.
            val settings = json.optString("settings").takeIf(String::isNotEmpty)?.let(Crypto::unb64u)
            mine = mine.merge(address, keys, settings, theirs, reply.etag.orEmpty())
        }
        Store.save(context, board.id, mine)
        Repo.adoptSettings(context, board.id, mine.settings)
        val merged = mine.shown()
        // The new snapshot has an empty problem string, which clears any error left by an earlier
        // failed refresh.
        Store.save(context, board.id, Snapshot(board.visible(merged), board.author, System.currentTimeMillis(), ""))
        BoardWidget.reload(context)
        Result.success(merged)
    } catch (e: Exception) {
        // Only the problem text changes, so the previously shown notes stay in the snapshot.
        val snapshot = Store.snapshot(context, board.id)
        Store.save(context, board.id, snapshot.copy(problem = e.message ?: "Could not reach the server"))
        BoardWidget.reload(context)
        Result.failure(e)
    } finally {
        Live.refreshing = Live.refreshing - board.id
    }
}
