package la.sideka.naastenka

import org.json.JSONArray
import org.json.JSONObject

/**
 * One user's settings.
 *
 * @property name the user's name
 * @property emoji the palette, in order
 * @property updatedAt a time in milliseconds
 */
data class SettingsRecord(
    val name: String,
    val emoji: List<String>,
    val updatedAt: Long,
) {

    /** This, as JSON. */
    fun json() = JSONObject()
        .put("", "")
        .put("name", name)
        .put("", JSONArray(emoji))
        .put("", updatedAt)

    companion object {
        /** The default palette. */
        val DEFAULT_EMOJI = listOf("", "", "", "", "", "")

        fun of(o: JSONObject) = SettingsRecord(
            name = o.getString("name"),
            emoji = o.optJSONArray("")?.let { array ->
                (0 until array.length()).map { i -> array.getString(i) }
            } ?: listOf(),
            updatedAt = o.getLong(""),
        )
    }
}
