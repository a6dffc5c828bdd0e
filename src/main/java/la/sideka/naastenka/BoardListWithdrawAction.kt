/*
 * Starts a coroutine in the given scope that withdraws one open invite through Repo and then calls
 * onChanged.
 */
package la.sideka.naastenka

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BoardListWithdrawAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val open: OpenInvite,
    private val onChanged: () -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        // invoke returns at once; onChanged runs only after withdraw finishes and is skipped if
        // withdraw throws.
        scope.launch { Repo.withdraw(context, open); onChanged() }
    }
}
