package la.sideka.naastenka

/**
 * What the board last read.
 *
 * @property notes newest first
 * @property me this user's handle
 * @property syncedAt when it was read, in milliseconds
 * @property problem non-blank when the reading went wrong, saying why
 */
data class Snapshot(
    val notes: List<Note> = listOf(),
    val me: String = "",
    val syncedAt: Long = 0,
    val problem: String = "",
) {

    /** The first note, if any. */
    val newest: Note? get() = notes.firstOrNull()

    /** Whether it was read without a problem within the last [Status.FRESH] milliseconds. */
    val isFresh: Boolean get() = problem.isBlank() && syncedAt > System.currentTimeMillis() - Status.FRESH
}
