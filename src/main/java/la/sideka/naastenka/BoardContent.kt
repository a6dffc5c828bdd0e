package la.sideka.naastenka

import java.text.BreakIterator
import org.json.JSONArray
import org.json.JSONObject

/**
 * What this phone holds of one board: its opened settings, and the opened note and reaction
 * records keyed by their slot (base64url), with the server's [etag] for that state.
 */
data class BoardContent(
    val settings: SettingsRecord? = null,
    val notes: Map<String, NoteRecord> = emptyMap(),
    val reactions: Map<String, ReactionRecord> = emptyMap(),
    val etag: String = "",
) {
    /** Stored as [of] reads it back, the settings with every field they hold. */
    fun json(): JSONObject = JSONObject()
        .put("settings", settings?.let {
            JSONObject().put("name", it.name).put("emoji", JSONArray(it.emoji)).put("updatedAt", it.updatedAt)
        })
        .put("notes", JSONObject().also { o -> notes.forEach { (slot, n) -> o.put(slot, n.json()) } })
        .put("reactions", JSONObject().also { o -> reactions.forEach { (slot, r) -> o.put(slot, r.json()) } })
        .put("etag", etag)

    /**
     * Opens what the server sent and lays it over what is held: each record replaces the one
     * held for its slot unless it is older. Slots that do not open are skipped.
     */
    fun merge(
        address: String, keys: BoardKeys, settings: ByteArray?,
        slots: List<Pair<ByteArray, ByteArray>>, etag: String,
    ): BoardContent {
        val notes = notes.toMutableMap()
        val reactions = reactions.toMutableMap()
        for ((slot, ct) in slots) {
            val key = Crypto.b64u(slot)
            when (val record = Records.open(slot, ct, address, keys)) {
                is NoteRecord -> if ((notes[key]?.a ?: Long.MIN_VALUE) <= record.a) notes[key] = record
                is ReactionRecord -> if ((reactions[key]?.a ?: Long.MIN_VALUE) <= record.a) reactions[key] = record
            }
        }
        val opened = settings?.let { Records.openSettings(it, keys) }
        val kept = if (opened != null && (this.settings?.updatedAt ?: Long.MIN_VALUE) <= opened.updatedAt) opened else this.settings
        return BoardContent(kept, notes, reactions, etag)
    }

    /** The notes that have text, newest first, each with its reactions grouped by emoji. */
    fun shown(): List<Note> = notes
        .filter { (_, n) -> n.t.isNotBlank() }
        .map { (slot, n) ->
            val given = reactions.values.sortedBy { it.a }.flatMap { r ->
                r.r.filter { it.s == slot && it.id == n.id }.map { it.e to r.name }
            }
            val grouped = given.groupBy({ it.first }, { it.second }).map { (emoji, names) -> Reaction(emoji, names) }
            Note(n.name, n.t, n.a, slot, n.id, grouped)
        }
        .sortedByDescending { it.at }

    companion object {
        fun of(o: JSONObject): BoardContent {
            val notes = o.optJSONObject("notes") ?: JSONObject()
            val reactions = o.optJSONObject("reactions") ?: JSONObject()
            return BoardContent(
                settings = o.optJSONObject("settings")?.let { s ->
                    val emoji = s.getJSONArray("emoji")
                    SettingsRecord(s.getString("name"), List(emoji.length()) { emoji.getString(it) }, s.getLong("updatedAt"))
                },
                notes = notes.keys().asSequence().associateWith { NoteRecord.of(notes.getJSONObject(it)) },
                reactions = reactions.keys().asSequence().associateWith { ReactionRecord.of(reactions.getJSONObject(it)) },
                etag = o.optString("etag"),
            )
        }

        /** The emoji typed in [text], one entry each, spaces dropped; blank gives an empty list. */
        fun emojiList(text: String): List<String> {
            val breaks = BreakIterator.getCharacterInstance().apply { setText(text) }
            val out = mutableListOf<String>()
            var start = breaks.first()
            var end = breaks.next()
            while (end != BreakIterator.DONE) {
                text.substring(start, end).takeIf { it.isNotBlank() }?.let(out::add)
                start = end
                end = breaks.next()
            }
            return out
        }
    }
}
