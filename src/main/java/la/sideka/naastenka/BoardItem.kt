package la.sideka.naastenka

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** One board of the home list: its card, swiped to share or to leave, tapped to open. */
class BoardItem(
    private val items: List<BoardConfig>,
    private val onShare: (BoardConfig) -> Unit,
    private val removing: MutableState<BoardConfig?>,
    private val onOpen: (BoardConfig) -> Unit,
) {
    @Composable
    operator fun invoke(index: Int) {
        val config = items[index]
        // Evaluated on every pass, outside any remember, so SwipeableCard always gets the current
        // result.
        val isConfigured = config.isConfigured
        // The share callback is rebuilt when onShare or config changes.
        val onShareBoard = remember(onShare, config) { BoardListShareAction(onShare, config) }
        // Rebuilt only when config changes; removing is not part of the check.
        val onRemoveBoard = remember(config) { BoardListRemoveAction(config, removing) }
        // The card content opens this item's config when it is clicked.
        val summary = remember(config, onOpen) { BoardListCardContent(config, onOpen) }
        SwipeableCard(isConfigured, onShareBoard, onRemoveBoard) { summary() }
    }
}
