package la.sideka.naastenka

/** One entry of a fitted list: its header row, the note text, and whether it is the newest.
 */
data class FittedEntry(val header: String, val text: String, val newest: Boolean)
