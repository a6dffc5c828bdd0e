/*
 * Renders the open invite at an index as a card with its board and a withdraw action.
 */
package la.sideka.naastenka

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/** One open invite of the home list, which can be withdrawn. */
class InviteItem(
    private val items: List<OpenInvite>,
    private val boards: List<BoardConfig>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onChanged: () -> Unit,
) {
    @Composable
    operator fun invoke(index: Int) {
        val invite = items[index]
        // Null when no board matches the invite's board id.
        val board = boards.firstOrNull { config -> config.id == invite.board }
        // Rebuilt whenever scope, context, invite or onChanged changes, so withdraw targets the
        // current invite.
        val onWithdraw = remember(scope, context, invite, onChanged) { BoardListWithdrawAction(scope, context, invite, onChanged) }
        OpenInviteCard(invite, board, onWithdraw)
    }
}
