package la.sideka.naastenka

data class Note(
    val author: String,
    val text: String,
    val at: Long,
    /** Empty when not given. */
    val slot: String = "",
    /** Empty when not given. */
    val id: String = "",
    val reactions: List<Reaction> = emptyList(),
) {
    /**
     * True for whitespace-only text; author, slot and reactions do not count.
     */
    val isEmpty get() = text.isBlank()

    /** "👍2 🧡3", each emoji with its count, or "" when nobody has
     *  reacted. */
    val reactionLine: String
        get() = reactions.joinToString(" ") { "${it.emoji}${it.names.size}" }
}
