package la.sideka.naastenka

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** One ask of the home list: somebody opened an invite of this phone's. */
class InviteAskItem(
    private val items: List<InviteAsk>,
    private val boards: List<BoardConfig>,
    private val onChanged: () -> Unit,
) {
    @Composable
    operator fun invoke(index: Int) {
        val ask = items[index]
        // Falls back to the fixed label when no board id matches ask.board.
        val board = boards.firstOrNull { config -> config.id == ask.board }
            ?.title
            ?: "a board"
        // The callback is rebuilt only when onChanged differs or nothing is remembered yet; its
        // argument is ignored.
        val onDone = remember(onChanged) {
            { _: Boolean ->
                onChanged()
            }
        }
        AskCard(ask, board, onDone)
    }
}
