package la.sideka.naastenka

/**
 * headerSp and gapDp repeat the formulas Fit.list measures with. Change both together.
 */
data class FittedList(val sp: Float, val entries: List<FittedEntry>, val hidden: Int) {
    /** Header text size: 72% of the note size, not below [Fit.FLOOR]. */
    val headerSp: Float get() = maxOf(Fit.FLOOR, sp * 0.72f)

    /** Spacing in dp between the entries. */
    val gapDp: Float get() = sp * 0.6f + 1f
}
