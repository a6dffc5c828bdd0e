/*
 * Converts an invite with its board, link and expiry time to a JSON object and parses it back; of
 * reads the same four keys that json writes.
 */
package la.sideka.naastenka

import org.json.JSONException
import org.json.JSONObject

/** Открытое приглашение на доску со сроком действия. */
data class OpenInvite(
    val invite: String,
    val board: String,
    val link: String,
    val expires: Long,
) {
    fun json(): JSONObject = JSONObject()
        .put("invite", invite).put("board", board).put("link", link)
        .put("expires", expires)

    companion object {
        // Any missing key throws JSONException.
        @Throws(JSONException::class)
        fun of(o: JSONObject) = OpenInvite(
            o.getString("invite"), o.getString("board"), o.getString("link"),
            o.getLong("expires"),
        )
    }
}
