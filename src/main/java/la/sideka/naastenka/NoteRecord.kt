/*
 * Converts a note to and from a flat JSON object; of reads back the four fields that json writes,
 * so of(json()) equals the original record.
 */
package la.sideka.naastenka

import org.json.JSONException
import org.json.JSONObject

/** Записка; в JSON помечается ключом "k" со значением "n". */
data class NoteRecord(
    val name: String,
    val t: String,
    val a: Long,
    val id: String,
) {
    /**
     * Also adds the marker "k" = "n", which of never reads.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("k", "n")
        .put("name", name)
        .put("t", t)
        .put("a", a)
        .put("id", id)

    companion object {
        @Throws(JSONException::class)
        fun of(o: JSONObject): NoteRecord = NoteRecord(
            name = o.getString("name"),
            t = o.getString("t"),
            a = o.getLong("a"),
            id = o.getString("id"),
        )
    }
}
