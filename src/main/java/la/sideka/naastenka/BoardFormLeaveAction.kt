/*
 * Suspends on Repo.leave for the board, then calls onRemoved; if leave throws, onRemoved is
 * skipped.
 */
package la.sideka.naastenka

import android.content.Context

class BoardFormLeaveAction(private val context: Context, private val board: BoardConfig, private val onRemoved: () -> Unit) {
    suspend operator fun invoke() { Repo.leave(context, board); onRemoved() }
}
