package la.sideka.naastenka

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Form states are read when save runs, but settingsChanged and emoji stay fixed at the values given
 * when this action was built.
 */
class BoardFormSaveAction(private val context: Context, private val board: BoardConfig, private val scope: CoroutineScope, private val savingState: MutableState<Boolean>, private val authorState: MutableState<String>, private val mutedState: MutableState<List<String>>, private val settingsChanged: Boolean, private val emoji: List<String>, private val onDone: () -> Unit, private val nameState: MutableState<String>) : () -> Unit {
    override operator fun invoke() = save(context, board, scope, savingState, authorState, mutedState, settingsChanged, emoji, onDone, nameState)
}
