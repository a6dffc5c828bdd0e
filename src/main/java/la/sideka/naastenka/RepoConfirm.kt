/*
 * Board keys and the open invite's decoded secret feed the seal. The invite is dropped on this
 * phone only after the accept is posted, so a failed post leaves it open, and any exception comes
 * back as a failure.
 */
package la.sideka.naastenka

import android.content.Context
import org.json.JSONObject

/**
 * Accepts an ask: seals the board for the asking device and posts it to the server.
 */
suspend fun confirmIo(context: Context, ask: InviteAsk): Result<Unit> = try {
    val board = Store.board(context, ask.board) ?: error("That board is gone from this phone.")
    val (keys, _) = Repo.need(board)
    val open = Store.openInvites(context).firstOrNull { it.invite == ask.invite }
        ?: error("This invite is no longer open.")
    // A link that fails to decode throws here and becomes a failure result.
    val secret = Crypto.unb64u(open.link)!!
    val sealed = InviteSecret(secret).seal(
        keys = keys, x = ask.x, invite = ask.invite, receiverDevice = ask.receiverDevice,
    )
    Wire.call(
        context, board.base, "POST", "/v2/invites/${ask.invite}/accept",
        JSONObject().put("sealed", Crypto.b64u(sealed)).toString(), keys,
    )
    Store.saveOpenInvites(context, Store.openInvites(context).filter { it.invite != ask.invite })
    Result.success(Unit)
} catch (e: Exception) {
    Result.failure(e)
}
