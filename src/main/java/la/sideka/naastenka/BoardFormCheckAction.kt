/*
 * Suspends on Repo.check for one board, stores the returned text in resultState, then clears
 * testingState; if check throws, testingState stays set.
 */
package la.sideka.naastenka

import android.content.Context
import androidx.compose.runtime.MutableState

class BoardFormCheckAction(private val context: Context, private val board: BoardConfig, private val resultState: MutableState<String>, private val testingState: MutableState<Boolean>) {
    suspend operator fun invoke() { resultState.value = Repo.check(context, board); testingState.value = false }
}
