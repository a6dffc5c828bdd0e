/*
 * Composable callable that draws a BoardCard for one board and passes it a callback that hands
 * this board to onOpen.
 */
package la.sideka.naastenka

import androidx.compose.runtime.Composable

class BoardListCardContent(private val board: BoardConfig, private val onOpen: (BoardConfig) -> Unit) {
    @Composable
    operator fun invoke() { BoardCard(board) { onOpen(board) } }
}
