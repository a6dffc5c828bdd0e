/*
 * Repo gathers the app's board actions behind one object, and each suspend entry point moves its
 * *Io work onto Dispatchers.IO and hands back a Result. Encrypted writes first get keys and
 * address from need, then go through writeSlot, which seals a JSON record and PUTs it to a slot
 * path. Joining by invite runs myInvites, then finish, which opens the sealed keys, fetches the
 * board settings, stores the board and deletes the invite. ago, short and shortName format times
 * and names for display.
 */
package la.sideka.naastenka

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/** What the app does with the board: read, post, erase, react, and shape its life. */
object Repo {

    val checking = Mutex()

    /**
     * Uses error(), so a board missing keys or an address throws IllegalStateException with that
     * message before any network call is made.
     */
    fun need(board: BoardConfig): Pair<BoardKeys, String> {
        val keys = board.keys ?: error("This board is not set up on this phone.")
        val address = board.address ?: error("This board has no server id.")
        return keys to address
    }

    suspend fun refresh(context: Context, board: BoardConfig): Result<List<Note>> =
        withContext(Dispatchers.IO) { refreshIo(board, context) }

    /**
     * A null record or an unknown id does nothing. When the name and emoji already match, the
     * board list is not rewritten. Otherwise only the entry with this id is replaced, and every
     * other board is kept as it was.
     */
    fun adoptSettings(context: Context, id: String, s: SettingsRecord?) {
        if (s == null) return
        val current = Store.board(context, id) ?: return
        if (current.name == s.name && current.emoji == s.emoji) return
        Store.save(context, Store.boards(context).map {
            if (it.id == id) it.copy(name = s.name, emoji = s.emoji) else it
        })
    }

    /**
     * Boards are refreshed one after another, and each returned Result is ignored.
     */
    suspend fun refreshAll(context: Context) {
        for (b in Store.boards(context).filter { it.isConfigured }) {
            refresh(context, b)
        }
    }

    fun writeSlot(
        context: Context, board: BoardConfig,
        keys: BoardKeys, address: String, slot: ByteArray, o: JSONObject,
    ) {
        // The associated data comes from the board address and the slot, so the ciphertext is tied
        // to where it is written. The slot goes into the path as base64url, and the body is {"ct":
        // base64url ciphertext}.
        val ct = Records.seal(o, Records.aad(address, slot), keys)
        Wire.call(
            context, board.base,
            method = "PUT",
            path = "/v2/boards/$address/slots/${Crypto.b64u(slot)}",
            body = JSONObject().put("ct", Crypto.b64u(ct)).toString(),
            board = keys,
        )
    }

    suspend fun post(context: Context, board: BoardConfig, text: String): Result<Unit> =
        withContext(Dispatchers.IO) { postIo(board, text, context) }

    suspend fun react(
        context: Context, board: BoardConfig, note: Note, emoji: String,
    ): Result<Unit> = withContext(Dispatchers.IO) { reactIo(board, context, note, emoji) }

    fun clear(context: Context, board: BoardConfig, name: String) {
        val (keys, address) = need(board)
        // A name that cleanName rejects ends the call quietly, with nothing written.
        val n = Crypto.cleanName(name) ?: return
        val now = stamp(context, board.base)
        // Erasing writes a tombstone: the same name, empty text, a server-adjusted timestamp and
        // 16 fresh random bytes.
        val tombstone = NoteRecord(n, "", now, Crypto.b64u(Crypto.bytes(16)))
        writeSlot(context, board, keys, address, keys.slot("note", n), tombstone.json())

        // Only overwrite the reactions slot when something is actually there.
        val cached = Store.content(context, board.id)
        // The cache keys reactions by the base64url of the react slot, so the lookup key is
        // derived the same way as the slot.
        val key = Crypto.b64u(keys.slot("react", n))
        val reactions = cached.reactions[key] ?: return
        if (reactions.r.isNullOrEmpty()) return
        // The cleared reactions record reuses the tombstone's timestamp and carries an empty list.
        writeSlot(context, board, keys, address,
            keys.slot("react", n), ReactionRecord(n, now, emptyList()).json())
    }

    suspend fun saveSettings(
        context: Context, board: BoardConfig, name: String, emoji: List<String>,
    ): Result<Unit> = withContext(Dispatchers.IO) { saveSettingsIo(board, name, emoji, context) }

    suspend fun check(context: Context, board: BoardConfig): String {
        val result = refresh(context, board)
        val host = board.base.substringAfter("://").trimEnd('/')
        val who = if (board.author.isBlank()) "no name set" else "signing as ${board.author}"
        return result.fold(
            onSuccess = { "$host: ${it.size} note${if (it.size == 1) "" else "s"} · $who" },
            onFailure = { it.message ?: "Could not reach the server." },
        )
    }

    /** Local time shifted by the stored clock offset for this server. */
    fun stamp(context: Context, base: String): Long =
        System.currentTimeMillis() + Store.clockOffset(context, base)

    suspend fun createBoard(
        context: Context, name: String, emoji: List<String>,
        author: String, server: String?,
    ): Result<BoardConfig> = withContext(Dispatchers.IO) {
            createBoardIo(server, name, emoji, context, author)
    }

    data class Sent(
        val invite: String, val state: String,
        val device: String?, val dpk: ByteArray?, val x: ByteArray?,
    )

    data class Received(val invite: String, val state: String, val sealed: ByteArray?)

    fun myInvites(context: Context, base: String): Pair<List<Sent>, List<Received>> {
        /**
         * A reply without a JSON body yields two empty lists. Invite ids are lowercased as they
         * are read.
         */
        val o = Wire.call(context, base, "GET", "/v2/invites/me").json ?: return emptyList<Sent>() to emptyList()
        val sent = o.optJSONArray("sent")
        val sentInvites = (0 until (sent?.length() ?: 0)).map {
            val s = sent!!.getJSONObject(it)
            // Without a receiver object, the device and both key fields stay null.
            val to = s.optJSONObject("receiver")
            Sent(
                s.getString("invite").lowercase(), s.getString("state"),
                to?.optString("device"),
                to?.optString("device_pk")?.let(Crypto::unb64u),
                to?.optString("x")?.let(Crypto::unb64u),
            )
        }
        val received = o.optJSONArray("received")
        val receivedInvites = (0 until (received?.length() ?: 0)).map {
            val r = received!!.getJSONObject(it)
            Received(
                r.getString("invite").lowercase(), r.getString("state"),
                r.optString("sealed").takeIf { s -> s.isNotEmpty() }?.let(Crypto::unb64u),
            )
        }
        return sentInvites to receivedInvites
    }

    suspend fun checkIn(context: Context): List<InviteAsk> =
        withContext(Dispatchers.IO) { checkInIo(context) }

    suspend fun redeem(
        context: Context, invite: Invite, author: String,
    ): Result<PendingJoin> = withContext(Dispatchers.IO) { redeemIo(invite, context, author) }

    fun finish(context: Context, join: PendingJoin, sealed: ByteArray) {
        val base = join.server.ifBlank { Api.DEFAULT_BASE }
        val secret = InviteSecret(Crypto.unb64u(join.link)!!)
        val me = Wire.device(context, base).first
        // The board keys must come out of the sealed blob before anything else, because the board
        // fetch below is signed with them. The !! decodes throw when the stored link or x values
        // are not valid base64url.
        val keys = secret.open(
            sealed = sealed,
            x = Crypto.p521Private(Crypto.unb64u(join.x)!!),
            xPublic = Crypto.unb64u(join.xPublic)!!,
            invite = join.invite, receiverDevice = me,
        )

        // If the settings are missing or do not open, Api.Refused is thrown here, so nothing is
        // saved for a board this phone cannot read.
        val reply = Wire.call(context, base, "GET", "/v2/boards/${join.board}", board = keys)
        val settings = reply.json?.optString("settings")
            ?.let(Crypto::unb64u)
            ?.let { Records.openSettings(it, keys) }
            ?: throw Api.Refused("the board's settings did not open with what was sealed to this phone")

        // A board already stored with the same id and base is updated in place; otherwise a new
        // entry gets a random UUID.
        val existing = Store.boards(context).firstOrNull {
            it.boardId == join.board && it.base == base
        } ?: BoardConfig(id = UUID.randomUUID().toString(), added = System.currentTimeMillis())

        Store.upsert(context, existing.copy(
            name = settings.name,
            author = join.author.ifBlank { existing.author },
            symk = Crypto.b64u(keys.symk),
            boardKey = Crypto.b64u(keys.scalar),
            boardId = join.board,
            server = if (base == Api.DEFAULT_BASE) "" else base,
            approved = true, emoji = settings.emoji,
        ))

        // A failed invite delete is swallowed, so the board saved above stays saved.
        runCatching { Wire.call(context, base, "DELETE", "/v2/invites/${join.invite}") }
    }

    fun dismiss(context: Context, join: PendingJoin) {
        // Only the join with this invite id is removed.
        Store.saveJoins(context, Store.joins(context).filter { it.invite != join.invite })
    }

    suspend fun makeInvite(
        context: Context, board: BoardConfig,
    ): Result<OpenInvite> = withContext(Dispatchers.IO) { makeInviteIo(board, context) }

    fun link(board: BoardConfig, open: OpenInvite): String =
        Invite.appLink(Invite(board.address ?: "", open.invite, Crypto.unb64u(open.link)!!, board.base))

    suspend fun withdraw(
        context: Context, open: OpenInvite,
    ): Result<Api.Reply>? = withContext(Dispatchers.IO) { withdrawIo(context, open) }

    suspend fun confirm(context: Context, ask: InviteAsk): Result<Unit> =
        withContext(Dispatchers.IO) { confirmIo(context, ask) }

    suspend fun decline(context: Context, ask: InviteAsk) {
        withContext(Dispatchers.IO) { declineIo(context, ask) }
    }

    suspend fun leave(context: Context, board: BoardConfig): Result<Api.Reply>? =
        withContext(Dispatchers.IO) { leaveIo(context, board) }

    fun ago(at: Long, now: Long = System.currentTimeMillis()): String {
        // Whole seconds are rounded down, and a time in the future clamps to 0, which shows as
        // "now". For example, 7,200,000 ms gives 7200 s, "2 h ago", and 90,000,000 ms gives 90000
        // s, "1 d ago".
        val s = ((now - at).coerceAtLeast(0)) / 1000
        return when {
            s < 60 -> "now"
            s < 3600 -> "${s / 60} min ago"
            s < 86400 -> "${s / 3600} h ago"
            else -> "${s / 86400} d ago"
        }
    }

    fun short(at: Long, now: Long = System.currentTimeMillis()): String {
        // Same thresholds as ago, in compact form: 7200 s gives "2h".
        val s = ((now - at).coerceAtLeast(0)) / 1000
        return when {
            s < 60 -> "now"
            s < 3600 -> "${s / 60}m"
            s < 86400 -> "${s / 3600}h"
            else -> "${s / 86400}d"
        }
    }

    fun shortName(full: String, limit: Int): String {
        // A name that starts with a space makes the first word empty, so the whole string is used
        // instead.
        val first = full.split(" ").firstOrNull().orEmpty().ifEmpty { full }
        // A word over the limit keeps limit−1 characters, at least one, plus an ellipsis. For
        // example, "Marigold" with limit 5 becomes "Mari…", and with limit 1 it becomes "M…".
        return if (first.length <= limit) first else first.take((limit - 1).coerceAtLeast(1)) + "…"
    }
}
