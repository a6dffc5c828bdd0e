package la.sideka.naastenka

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One configured board.
 *
 *   • [symk]     — the board's symmetric key material.
 *   • [boardKey] — the shared board keyword; together with [symk] it forms the board's [keys].
 *   • [boardId]  — the board address, parsed into [address].
 *   • [author]   — your own name on this board, needed before you can post.
 */
data class BoardConfig(
    val id: String,
    val name: String = "",
    val author: String = "",
    val symk: String = "",
    val boardKey: String = "",
    val boardId: String = "",
    val server: String = "",
    val staleAuthor: String = "",
    val muted: List<String> = emptyList(),
    val approved: Boolean = false,
    val emoji: List<String> = emptyList(),
    val added: Long = 0,
) {
    /** Parsed key material, or null if the key is malformed or missing. */
    val keys: BoardKeys? get() = BoardKeys.of(symk, boardKey)

    /** The board address, or null if it can't be parsed. */
    val address: String? get() = BoardId.parse(boardId)

    /** Keys and address are valid and the board has been approved. */
    val isConfigured: Boolean get() = keys != null && address != null && approved

    /** Imported but awaiting approval. */
    val isPending: Boolean get() = keys != null && address != null && !approved

    /** Can the user post to it? A configured board whose author name is set. */
    val canPost: Boolean get() = isConfigured && Crypto.cleanName(author) != null

    /** The board's relay base URL, or the default one when none is set. */
    val base: String get() = server.ifBlank { Api.DEFAULT_BASE }

    /** The board's reaction palette — the user-editable [emoji] list, or the default list if it is empty. */
    val reactions: List<String> get() = emoji.ifEmpty { SettingsRecord.DEFAULT_EMOJI }

    /** Display name — the attached name, or the board id prefix if no name. */
    val title: String get() = name.trim().ifBlank { if (boardId.isNotBlank()) "Board ${boardId.take(8)}" else "Board" }

    /** The notes, with those by muted authors removed. */
    fun visible(notes: List<Note>): List<Note> =
        if (muted.isEmpty()) notes else notes.filter { it.author !in muted }

    /**
     * Writes every field under the key names that fromJson reads back. Muted and emoji are stored
     * as arrays.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("author", author).put("symk", symk)
        .put("boardKey", boardKey).put("boardId", boardId).put("server", server)
        .put("staleAuthor", staleAuthor).put("muted", JSONArray(muted))
        .put("approved", approved).put("emoji", JSONArray(emoji))
        .put("added", added)

    companion object {
        // A non-null array element that getString cannot read throws instead of being skipped.
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): BoardConfig {
            val mutedArr = o.optJSONArray("muted")
            // The !! only runs when the length is above zero, which requires the array to exist. A
            // missing or non-array "muted" gives an empty list.
            val muted = (0 until (mutedArr?.length() ?: 0)).map { mutedArr!!.getString(it) }
            val emojiArr = o.optJSONArray("emoji")
            // As with "muted": a missing "emoji" array leaves the list empty, so [reactions] falls
            // back to the default palette.
            val emoji = (0 until (emojiArr?.length() ?: 0)).map { emojiArr!!.getString(it) }
            // Absent keys fall back to "", false and 0. An entry without key material still loads,
            // but [keys] or [address] come out null, so it is neither configured nor pending.
            return BoardConfig(
                id = o.optString("id"),
                name = o.optString("name"),
                author = o.optString("author"),
                symk = o.optString("symk"),
                boardKey = o.optString("boardKey"),
                boardId = o.optString("boardId"),
                server = o.optString("server"),
                staleAuthor = o.optString("staleAuthor"),
                muted = muted,
                approved = o.optBoolean("approved", false),
                emoji = emoji,
                added = o.optLong("added", 0),
            )
        }
    }
}
