/*
 * Packages the reload of board and pending-join state as a no-argument callable that can be passed
 * as a handler.
 */
package la.sideka.naastenka

import android.content.Context
import androidx.compose.runtime.MutableState

class AppInvitesReloadAction(private val context: Context, private val boardsState: MutableState<List<BoardConfig>>, private val joinsState: MutableState<List<PendingJoin>>) : () -> Unit {
    override operator fun invoke() = reload(context, boardsState, joinsState)
}
