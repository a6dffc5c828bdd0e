package la.sideka.naastenka

/**
 * How a widget lays out the notes of the board it follows.
 *
 *  - [SINGLE]: the newest note a board has, full size.
 *  - [SPLIT]: the newest note large on the left, the latest of everybody
 *    else beside it.
 *  - [FEED]: everybody's newest, newest first, at one size.
 */
enum class BoardStyle(val key: String, val title: String, val short: String, val summary: String) {
    /**
     * Each key is what gets stored and matched by of, so keys must stay unique and unchanged, or
     * saved choices fall back to SINGLE.
     */
    SINGLE("single", "Newest note", "Newest", "The newest note on a board, as large as it fits."),
    SPLIT("split", "Split", "Split", "The newest note large on the left, everybody else's latest beside it."),
    FEED("feed", "List", "List", "Everybody's latest note, newest first, all in one size.");

    companion object {
        /** The style stored under [key], or [SINGLE] when none matches. */
        fun of(key: String?): BoardStyle = entries.firstOrNull { it.key == key } ?: SINGLE
    }
}
