/*
 * Holds a context plus the board and pending-join states, so that calling it with no arguments
 * runs reload on them.
 */
package la.sideka.naastenka

import android.content.Context
import androidx.compose.runtime.MutableState

class AppReloadAction(private val context: Context, private val boardsState: MutableState<List<BoardConfig>>, private val joinsState: MutableState<List<PendingJoin>>) : () -> Unit {
    override operator fun invoke() = reload(context, boardsState, joinsState)
}
