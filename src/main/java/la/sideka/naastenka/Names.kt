package la.sideka.naastenka

import android.content.Context

/**
 * In used, sorting comes before distinct, so each name ranks by its newest board.
 */
object Names {
    val asked = mutableSetOf<String>()

    /** The names already given here, newest board first, without blanks
     *  or repeats. */
    fun used(context: Context): List<String> = Store.boards(context)
        .sortedByDescending { it.added }
        .map { it.author.trim() }
        .filter { it.isNotEmpty() }
        .distinct()

    const val TITLE = "Your name on this board"
    const val CAPTION = "This is what the others see next to your notes. " +
        "You can change it later."
}
