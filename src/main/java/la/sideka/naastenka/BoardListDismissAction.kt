/*
 * Calls Repo.dismiss for one pending join directly on the calling thread, then notifies onChanged.
 */
package la.sideka.naastenka

import android.content.Context

class BoardListDismissAction(private val context: Context, private val join: PendingJoin, private val onChanged: () -> Unit) : () -> Unit {
    override operator fun invoke() { Repo.dismiss(context, join); onChanged() }
}
