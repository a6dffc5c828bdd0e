package la.sideka.naastenka

import android.content.Context

/** Drops an open invite on this phone and, where its board is known, deletes it on the server. */
suspend fun declineIo(context: Context, ask: InviteAsk) {
    val board = Store.board(context, ask.board)
    // Removed here first, so the invite is gone from this phone even if the server call fails.
    Store.saveOpenInvites(context, Store.openInvites(context).filter { it.invite != ask.invite })
    // Best effort: a failed delete is ignored.
    if (board != null) try {
        Wire.call(context, board.base, "DELETE", "/v2/invites/${ask.invite}")
    } catch (e: Throwable) {}
}
