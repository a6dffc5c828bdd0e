/*
 * Removes nothing itself: it only stores this board in removingState, replacing any board already
 * held there.
 */
package la.sideka.naastenka

import androidx.compose.runtime.MutableState

class BoardListRemoveAction(private val board: BoardConfig, private val removingState: MutableState<BoardConfig?>) : () -> Unit {
    override operator fun invoke() { removingState.value = board }
}
