/*
 * Binds one board to onShare so the share can be invoked without arguments.
 */
package la.sideka.naastenka

class BoardListShareAction(private val onShare: (BoardConfig) -> Unit, private val board: BoardConfig) : () -> Unit {
    override operator fun invoke() { onShare(board) }
}
