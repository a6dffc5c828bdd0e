package la.sideka.naastenka

import android.content.Context

/**
 * Leaves the board: forgets it locally and reloads the widget first, then
 * deletes the membership on the server and returns the outcome of that call.
 * Returns null when the board has no server address to leave.
 */
suspend fun leaveIo(
    context: Context, board: BoardConfig,
): Result<Api.Reply>? {
    // Local removal comes first, so the board leaves this device even when the server call fails.
    Store.remove(context, board.id)
    BoardWidget.reload(context)
    // Without an address there is no membership on the server to delete.
    val address = board.address ?: return null
    return runCatching { Wire.call(context, board.base, "DELETE", "/v2/boards/$address/membership") }
}
