package la.sideka.naastenka

import android.content.Context
import kotlinx.coroutines.sync.withLock

/**
 * Polls the servers: pending boards that were approved are marked so, joins whose invite was
 * accepted are finished (or marked with a problem), and devices asking on an open invite
 * become [InviteAsk]s for the user to confirm.
 */
suspend fun checkInIo(context: Context): List<InviteAsk> = Repo.checking.withLock {
    // Only pending boards with keys are asked. Any failure or missing answer counts as not
    // approved, so the board is asked again next time.
    for (board in Store.boards(context).filter { it.isPending }) {
        val keys = board.keys ?: continue
        val cleared = try {
            val answer = Wire.call(
                context, board.base, "GET", "/v2/boards/${board.address}/approved", null, keys,
            ).json
            answer?.optBoolean("approved") == true
        } catch (e: Throwable) { false }
        if (cleared) {
            Store.upsert(context, board.copy(approved = true))
            Live.toast = "${board.title} is approved."
        }
    }

    // Fetch the invite lists from every server this phone uses, for its boards and its joins.
    val boards = Store.boards(context)
    // A blank join server means the default one. The set asks each server once, and a server that
    // fails is simply left out.
    val pages = ((boards.map { it.base } + Store.joins(context).map {
        it.server.ifBlank { Api.DEFAULT_BASE }
    }).toSet()).mapNotNull { base ->
        try { base to Repo.myInvites(context, base) } catch (e: Throwable) { null }
    }.toMap()

    // A join whose invite was accepted is finished and dropped; one the server no longer
    // lists is marked as declined or expired.
    val stillWaiting = Store.joins(context).mapNotNull { waiting ->
        val base = waiting.server.ifBlank { Api.DEFAULT_BASE }
        // A server whose invite list could not be fetched is absent from pages, so its joins stay
        // as they are rather than being read as declined.
        val (_, received) = pages[base] ?: return@mapNotNull waiting
        val mine = received.firstOrNull { it.invite == waiting.invite }
        when {
            mine?.state == "accepted" && mine.sealed != null -> try {
                Repo.finish(context, waiting, mine.sealed); null
            } catch (err: Throwable) {
                waiting.copy(problem = "Could not open the invite: ${err.message}")
            }
            // Missing from the server's list and not already failed.
            mine == null && waiting.problem.isBlank() ->
                waiting.copy(problem = "This invite was declined, or it expired. Ask for a new one.")
            else -> waiting
        }
    }
    Store.saveJoins(context, stillWaiting)

    // Devices asking on an invite this phone sent, with a phrase to check them by.
    val asks = mutableListOf<InviteAsk>()
    // Unexpired invites are kept unless their board is gone from this phone or the server
    // no longer lists them.
    val stillOpen = Store.openInvites(context).filter { it.expires > System.currentTimeMillis() }
    val open = stillOpen.filter { invite ->
        val board = boards.firstOrNull { it.id == invite.board }
            ?: return@filter false
        // As with joins, an unreachable server keeps the invite open.
        val (sent, _) = pages[board.base] ?: return@filter true
        val mine = sent.firstOrNull { it.invite == invite.invite }
            ?: return@filter false
        val secret = Crypto.unb64u(invite.link)
        if (mine.state != "pending" || mine.device == null) return@filter true
        // Only a well-formed device address and valid keys become an ask.
        val wellFormed = BoardId.parse(mine.device) == mine.device.lowercase()
        if (wellFormed && mine.dpk != null && Crypto.isPublicKey(mine.dpk, p521 = false) && mine.x != null
            && Crypto.isPublicKey(mine.x, p521 = true) && secret != null
        ) asks += InviteAsk(
            invite = invite.invite,
            board = invite.board,
            phrase = InviteSecret(secret).phrase(mine.dpk, mine.x),
            receiverDevice = mine.device,
            x = mine.x,
        )
        // An invite that is kept stays open even when no ask was made for it.
        true
    }
    Store.saveOpenInvites(context, open)
    BoardWidget.reload(context)
    asks
}
