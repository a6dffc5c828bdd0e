/*
 * Board-list variant that awaits Repo.leave for the board, then calls onChanged; a throw from
 * leave skips onChanged.
 */
package la.sideka.naastenka

import android.content.Context

class BoardListLeaveAction(private val context: Context, private val board: BoardConfig, private val onChanged: () -> Unit) {
    suspend operator fun invoke() { Repo.leave(context, board); onChanged() }
}
