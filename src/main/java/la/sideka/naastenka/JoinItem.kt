package la.sideka.naastenka

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** One pending join of the home list, with its four words. */
class JoinItem(
    private val items: List<PendingJoin>,
    private val context: Context,
    private val onChanged: () -> Unit,
) {
    @Composable
    operator fun invoke(index: Int) {
        val join = items[index]
        // The dismiss callback is recreated when context, join or onChanged changes, so it never
        // holds an old join.
        val onDismiss = remember(context, join, onChanged) { BoardListDismissAction(context, join, onChanged) }
        JoinCard(
            join,
            onDismiss,
        )
    }
}
