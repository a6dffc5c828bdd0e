package la.sideka.naastenka

/**
 * A note laid out as two columns joined by a gutter: the free-form [left] note and the [right] list,
 * with each column's width and the gutter in dp.
 */
data class FittedSplit(
    val left: FittedNote,
    val leftWidthDp: Float,
    val rightWidthDp: Float,
    val gutterDp: Float,
    val right: FittedList,
)
