package la.sideka.naastenka

import android.content.Context
import java.time.Instant
import org.json.JSONObject

/**
 * Opens an invite on the board: sends the commitment of a fresh invite secret,
 * then remembers the opened invite with its link secret and the expiry the
 * server reported.
 */
suspend fun makeInviteIo(board: BoardConfig, context: Context): Result<OpenInvite> = try {
    val keysAndAddress = Repo.need(board)
    val secret = InviteSecret.create()
    val reply = Wire.call(
        context, board.base, "POST", "/v2/boards/" + keysAndAddress.second + "/invites",
        JSONObject().put("commit", Crypto.b64u(secret.commit)).toString(),
        keysAndAddress.first,
    )
    val json = reply.json
    val invite = json?.optString("invite")?.let(BoardId::parse)
    // A reply without JSON or without a parsed invite id becomes a refusal.
    if (json == null || invite == null) {
        throw Api.Refused("The server did not open an invite.")
    }
    // An unreadable expiry falls back to one day from now.
    val returned = json.optString("expires")
    // 86_400_000 ms is 24 h; a missing expiry reads as an empty string and also lands here.
    val expires = runCatching { Instant.parse(returned).toEpochMilli() }
        .getOrDefault(System.currentTimeMillis() + 86_400_000L)
    val open = OpenInvite(invite, board.id, Crypto.b64u(secret.link), expires)
    // The new invite is appended to the saved list, and earlier open invites stay.
    Store.saveOpenInvites(context, Store.openInvites(context) + open)
    Result.success(open)
} catch (e: Exception) {
    Result.failure(e)
}
