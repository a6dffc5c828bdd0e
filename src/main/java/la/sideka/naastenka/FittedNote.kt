package la.sideka.naastenka

/**
 * A note's text paired with the size, in sp, it is laid out at.
 */
data class FittedNote(
    val sp: Float,
    val text: String,
)
