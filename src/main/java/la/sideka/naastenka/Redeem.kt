package la.sideka.naastenka

import android.content.Context
import org.json.JSONObject

/**
 * Redeems an invite link and saves a pending join; no roster is changed here.
 *
 * The connection key is a freshly generated P-521 keypair per join. Its public
 * key goes out with the redeem request; the private scalar is saved with the
 * pending join.
 */
suspend fun redeemIo(
    invite: Invite, context: Context, author: String,
): Result<PendingJoin> = try {
    val server = invite.server.ifBlank { Api.DEFAULT_BASE }
    val secret = InviteSecret(invite.link)
    val signer = Wire.device(context, server).second
    val pair = Crypto.newP521()
    val spki = Crypto.spki(pair.public)
    val body = JSONObject().put("redeem", Crypto.b64u(secret.redeem)).put("x", Crypto.b64u(spki)).toString()
    try {
        Wire.call(context, server, "POST", "/v2/invites/" + invite.invite + "/redeem", body)
    } catch (refused: Api.Refused) {
        // The generic board refusal is explained in terms of the invite.
        if (refused.message == Api.NOT_FOUND) {
            throw Api.Refused("This invite has been used already, has expired, or this phone is on the board already. Ask for a new one.")
        }
        // Every other refusal propagates unchanged; other failures skip this block and end up in
        // the returned failure.
        throw refused
    }
    // Reached only after the server accepted the redeem, so a refused attempt leaves no pending
    // join.
    val join = PendingJoin(
        invite = invite.invite, board = invite.board, server = invite.server,
        link = Crypto.b64u(invite.link),
        x = Crypto.b64u(Crypto.scalar(pair.private)),
        xPublic = Crypto.b64u(spki),
        phrase = secret.phrase(signer.publicKey, spki),
        author = author,
    )
    // A re-redeemed invite replaces its earlier attempt rather than doubling up.
    Store.saveJoins(context, Store.joins(context).filterNot { it.invite == join.invite } + join)
    Result.success(join)
} catch (e: Exception) {
    Result.failure(e)
}
