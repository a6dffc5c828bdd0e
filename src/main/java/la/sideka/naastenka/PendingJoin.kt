/*
 * Saves a pending board join as a JSON object and restores it; json writes all nine fields, while
 * of requires only six and lets server, problem and author be absent.
 */
package la.sideka.naastenka

import org.json.JSONException
import org.json.JSONObject

/**
 * Ожидающее присоединение к доске по приглашению.
 * Поля server, problem и author при чтении необязательны.
 */
data class PendingJoin(
    val invite: String,
    val board: String,
    val server: String,
    val link: String,
    val x: String,
    val xPublic: String,
    val phrase: String,
    val problem: String = "",
    val author: String = "",
) {
    fun json(): JSONObject = JSONObject()
        .put("invite", invite).put("board", board)
        .put("server", server).put("link", link)
        .put("x", x).put("xPublic", xPublic)
        .put("phrase", phrase).put("problem", problem).put("author", author)

    companion object {
        // optString yields an empty string for an absent key, matching the constructor defaults;
        // any other missing key makes getString throw.
        @Throws(JSONException::class)
        fun of(o: JSONObject) = PendingJoin(
            o.getString("invite"), o.getString("board"),
            o.optString("server"), o.getString("link"),
            o.getString("x"), o.getString("xPublic"),
            o.getString("phrase"), o.optString("problem"), o.optString("author"),
        )
    }
}
