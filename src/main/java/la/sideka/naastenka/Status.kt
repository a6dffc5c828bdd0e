package la.sideka.naastenka

/** The color of the board's status, as ARGB. */
object Status {

    /** For how long a snapshot counts as fresh, in milliseconds. */
    const val FRESH = 30 * 60_000L

    /** White at 35% alpha. */
    private const val WHITE_35 = ((0x59 shl 24) or 0xffffff).toLong()

    /**
     * The base color for the background, with an alpha for pending or reading, for a
     * problem and for a fresh snapshot; [WHITE_35] for a stale one.
     */
    fun color(board: BoardConfig, snapshot: Snapshot, reading: Boolean, onMoss: Boolean): Long {
        val light = if (onMoss) 0x00e3a88f else 0x00d98a6f
        val shine = when {
            board.isPending || reading -> 0x73L shl 24
            snapshot.problem.isNotBlank() -> 0x59L shl 24
            snapshot.isFresh -> 0xffL shl 24
            else -> return WHITE_35
        }
        return light.toLong() or shine
    }
}
