/*
 * Drops the open invite locally first, then asks the board's server to delete it; it returns null
 * when the board is unknown.
 */
package la.sideka.naastenka

import android.content.Context

fun withdrawIo(context: Context, open: OpenInvite): Result<Api.Reply>? {
    Store.saveOpenInvites(context, Store.openInvites(context).filter { it.invite != open.invite })
    val board = Store.board(context, open.board) ?: return null
    return runCatching { Wire.call(context, board.base, "DELETE", "/v2/invites/${open.invite}") }
}
