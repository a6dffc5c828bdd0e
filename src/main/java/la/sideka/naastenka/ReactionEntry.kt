/*
 * Holds three strings and writes them to a JSON object under keys s, id and e.
 */
package la.sideka.naastenka

import org.json.JSONObject

data class ReactionEntry(val s: String, val id: String, val e: String) {
    fun json() = JSONObject().put("s", s).put("id", id).put("e", e)
}
