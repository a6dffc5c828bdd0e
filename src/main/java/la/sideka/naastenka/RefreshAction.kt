/*
 * Handles a widget refresh tap: resolves the board id from the action parameters to a stored
 * board, then refreshes it through Repo.
 */
package la.sideka.naastenka

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/// Действие кнопки «обновить» на виджете.
class RefreshAction : ActionCallback {
    companion object {
        val BOARD = ActionParameters.Key<String>("board")
    }

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val id = parameters[BOARD] ?: ""
        // If no board is found for the id, the default board is used; without one the tap does
        // nothing.
        val board = Store.board(context, id) ?: Store.defaultBoard(context) ?: return
        Repo.refresh(context, board)
    }
}
