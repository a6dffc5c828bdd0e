/*
 * Wraps the board post step in a no-argument lambda, so a button can hold it and run
 * boardScreenPost later.
 */
package la.sideka.naastenka

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The lambda captures the MutableState holders themselves, not their current values, and each call
 * passes the same ones again.
 */
fun boardPostAction(
    canPost: Boolean,
    scope: CoroutineScope,
    posting: MutableState<PostPhase>,
    postError: MutableState<String?>,
    context: Context,
    board: BoardConfig,
    draft: MutableState<String>,
    view: View,
    snapshot: MutableState<Snapshot?>,
    content: MutableState<BoardContent?>,
): () -> Unit = {
    boardScreenPost(
        canPost,
        scope,
        posting,
        postError,
        context,
        board,
        draft,
        view,
        snapshot,
        content,
    )
}
