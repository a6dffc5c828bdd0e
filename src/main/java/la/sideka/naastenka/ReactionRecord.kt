/*
 * Round-trips a name, a Long a and a list of ReactionEntry values through JSON: json() writes them
 * plus a k marker of "r", and of() reads them back.
 */
package la.sideka.naastenka

import org.json.JSONArray
import org.json.JSONObject

data class ReactionRecord(val name: String, val a: Long, val r: List<ReactionEntry>) {
    fun json() = JSONObject().put("k", "r").put("name", name).put("a", a)
        .put("r", JSONArray().also { arr -> r.forEach { arr.put(it.json()) } })

    companion object {
        fun of(o: JSONObject): ReactionRecord {
            // A missing r array gives an empty list; a missing name, a or entry key throws
            // JSONException.
            val arr = o.optJSONArray("r") ?: JSONArray()
            return ReactionRecord(
                o.getString("name"), o.getLong("a"),
                (0 until arr.length()).map {
                    val x = arr.getJSONObject(it)
                    ReactionEntry(x.getString("s"), x.getString("id"), x.getString("e"))
                },
            )
        }
    }
}
