package la.sideka.naastenka

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistence in SharedPreferences for boards, servers and the state that goes with them.
 */
object Store {
    private const val FILE = "naastenka"
    private const val BOARDS = "boards"

    /**
     * The application context keeps no Activity referenced through the preferences.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun boards(context: Context): List<BoardConfig> {
        val raw = prefs(context).getString(BOARDS, null) ?: return emptyList()
        // Unreadable data gives no boards; boards without keys are left out.
        val all = runCatching {
            // An entry that fails to parse is left out on its own; the other boards stay.
            JSONArray(raw).let { a -> List(a.length()) { runCatching { BoardConfig.fromJson(a.getJSONObject(it)) }.getOrNull() }.filterNotNull() }
        }.getOrDefault(emptyList())
        return all.filter { it.keys != null }
    }

    /** Drop stored boards that [boards] leaves out and return how many there were. */
    fun retireOldBoards(context: Context): Int {
        // This counts raw stored entries, including those that boards() drops. Data that can't be
        // parsed counts as nothing and returns 0 without writing.
        val before = runCatching { JSONArray(prefs(context).getString(BOARDS, null) ?: return 0).length() }
            .getOrNull() ?: return 0
        val kept = boards(context)
        val after = kept.size
        // This writes only when something was dropped. For example, with 5 stored and 3 holding
        // keys, it saves those 3 and returns 2.
        if (before > after) save(context, kept) // boards() already filtered; this persists it
        return before - after
    }

    fun save(context: Context, boards: List<BoardConfig>) {
        val arr = JSONArray()
        boards.forEach { arr.put(it.toJson()) }
        // apply() writes to disk in the background, but later reads in this process already see
        // the new value.
        prefs(context).edit().putString(BOARDS, arr.toString()).apply()
    }

    fun board(context: Context, id: String?): BoardConfig? {
        if (id == null) return null
        // A null id returns null without reading preferences.
        return boards(context).firstOrNull { it.id == id }
    }

    /** The first configured board. */
    fun defaultBoard(context: Context): BoardConfig? =
        boards(context).firstOrNull { it.isConfigured }

    /** Add a board, or replace the one carrying the same id. */
    fun upsert(context: Context, board: BoardConfig) {
        val all = boards(context).toMutableList()
        val i = all.indexOfFirst { it.id == board.id }
        if (i >= 0) {
            // A non-blank author already stored for this board is kept over the new one.
            var merged = board
            // The stored author wins only when it is non-blank and differs. A blank stored author
            // takes the incoming one.
            if (all[i].author.isNotBlank() && all[i].author != board.author)
                merged = board.copy(author = all[i].author)
            all[i] = merged
        } else {
            all.add(board)
        }
        save(context, all)
    }

    fun remove(context: Context, id: String) {
        val remaining = boards(context).filterNot { it.id == id }
        save(context, remaining)
        // Also drop open invites that point at the removed board.
        saveOpenInvites(context, openInvites(context).filterNot { it.board == id })
        // Snapshot, content and card style are keyed by board id, so they are cleared along with
        // the board.
        prefs(context).edit()
            .remove(snapshotKey(id))
            .remove("content.$id")
            .remove("cardStyle.$id")
            .apply()
    }

    // -- each board's own content --------------------------------------------------------

    fun content(context: Context, id: String): BoardContent =
        prefs(context).getString("content.$id", null)
            ?.let { runCatching { BoardContent.of(JSONObject(it)) }.getOrNull() }
            ?: BoardContent()

    fun save(context: Context, id: String, content: BoardContent) =
        prefs(context).edit().putString("content.$id", content.json().toString()).apply()

    // -- the last thing this board was seen to hold ----------------------------------------

    private fun snapshotKey(id: String) = "snapshot.$id"

    fun snapshot(context: Context, id: String): Snapshot {
        val raw = prefs(context).getString(snapshotKey(id), null) ?: return Snapshot()
        // A note missing author, text or at, or a reaction missing e or n, turns the whole
        // snapshot into the default.
        return runCatching {
            val o = JSONObject(raw)
            val a = o.optJSONArray("notes") ?: JSONArray()
            Snapshot(
                notes = List(a.length()) {
                    val n = a.getJSONObject(it)
                    val rs = n.optJSONArray("reactions") ?: JSONArray()
                    Note(
                        author = n.getString("author"),
                        text = n.getString("text"),
                        at = n.getLong("at"),
                        reactions = List(rs.length()) { r ->
                            val re = rs.getJSONObject(r)
                            // Only the count of names is stored, so empty names fill the list.
                            Reaction(re.getString("e"), List(re.getInt("n")) { "" })
                        },
                    )
                },
                me = o.optString("me"),
                syncedAt = o.optLong("syncedAt"),
                problem = o.optString("problem"),
            )
        }.getOrDefault(Snapshot())
    }

    fun save(context: Context, id: String, snapshot: Snapshot) {
        val notes = JSONArray()
        snapshot.notes.forEach { n ->
            val reactions = JSONArray()
            n.reactions.forEach {
                // Only the number of names is stored
                reactions.put(JSONObject().put("e", it.emoji).put("n", it.names.size))
            }
            notes.put(
                JSONObject()
                    .put("author", n.author).put("text", n.text).put("at", n.at)
                    .put("reactions", reactions),
            )
        }
        prefs(context).edit().putString(
            snapshotKey(id),
            JSONObject()
                .put("notes", notes)
                .put("me", snapshot.me)
                .put("syncedAt", snapshot.syncedAt)
                .put("problem", snapshot.problem)
                .toString(),
        ).apply()
    }

    // -- the server list -----------------------------------------------------------------
    // Built-in servers come from Server.DEFAULTS and are never written out; only servers
    // added by the user are stored here.

    fun servers(context: Context): List<Server> {
        val raw = prefs(context).getString("servers", null)
        val added = runCatching {
            raw?.let {
                JSONArray(it).let { a ->
                    List(a.length()) { i -> a.getJSONObject(i).let { s -> Server(s.optString("name"), s.getString("url")) } }
                }
            }
        }.getOrNull().orEmpty()
        // built-in servers first
        return Server.DEFAULTS + added.filterNot { it.isBuiltIn }
    }

    fun saveServers(context: Context, servers: List<Server>) {
        val arr = JSONArray()
        // Built-ins are left out here so servers() always supplies them from Server.DEFAULTS.
        servers.filterNot { it.isBuiltIn }
            .forEach { arr.put(JSONObject().put("name", it.name).put("url", it.url)) }
        prefs(context).edit().putString("servers", arr.toString()).apply()
    }

    /**
     * Rebases every board from one server to another and carries the stored identity along.
     */
    fun moveServer(context: Context, from: String, to: String) {
        // Only base changes; board ids stay the same, so per-board keys such as content and
        // snapshot still match.
        save(context, boards(context).map { if (it.base == from) it.copy(server = to) else it })
        // With no identity stored for from, the url from itself is written as the identity for to.
        // The entry under from is left in place.
        prefs(context).edit().putString("identity.$to", identity(context, from)).apply()
    }

    /** The identity stored for a server, or its url when none is stored. */
    fun identity(context: Context, base: String): String =
        prefs(context).getString("identity.$base", null) ?: base

    /**
     * An unknown url gets a server with an empty name, and nothing is stored.
     */
    fun server(context: Context, base: String): Server =
        servers(context).firstOrNull { it.url == base } ?: Server("", base)

    // -- the device id held on each server ---------------------------------------------

    fun deviceId(context: Context, base: String): String? =
        prefs(context).getString("device.$base", null)

    /**
     * A null uuid deletes the key, so deviceId() returns null again.
     */
    fun saveDeviceId(context: Context, base: String, uuid: String?) = prefs(context).edit().apply {
        if (uuid == null) remove("device.$base") else putString("device.$base", uuid)
    }.apply()

    // -- skew between the server clock and ours ---------------------------------------------

    /** Stored clock offset for a server, in ms. */
    fun clockOffset(context: Context, base: String): Long =
        prefs(context).getLong("clock.$base", 0L)

    fun saveClockOffset(context: Context, base: String, millis: Long) =
        prefs(context).edit().putLong("clock.$base", millis).apply()

    // -- boards asked for but not yet decided on ------------------------------------------

    fun joins(context: Context): List<PendingJoin> =
        prefs(context).getString("joins", null)?.let {
            // One entry that fails PendingJoin.of empties the whole list.
            runCatching { JSONArray(it).let { a -> List(a.length()) { i -> PendingJoin.of(a.getJSONObject(i)) } } }.getOrNull()
        }.orEmpty()

    fun saveJoins(context: Context, joins: List<PendingJoin>) =
        prefs(context).edit().putString(
            "joins", JSONArray().also { a -> joins.forEach { a.put(it.json()) } }.toString(),
        ).apply()

    // -- open invites ----------------------------------------------------------------------

    fun openInvites(context: Context): List<OpenInvite> =
        prefs(context).getString("invites", null)?.let {
            // One entry that fails OpenInvite.of empties the whole list, and a later save then
            // stores it empty.
            runCatching { JSONArray(it).let { a -> List(a.length()) { i -> OpenInvite.of(a.getJSONObject(i)) } } }.getOrNull()
        }.orEmpty()

    fun saveOpenInvites(context: Context, invites: List<OpenInvite>) =
        prefs(context).edit().putString(
            "invites", JSONArray().also { a -> invites.forEach { a.put(it.json()) } }.toString(),
        ).apply()

    // -- how we show their cards ----------------------------------------------------------

    fun cardStyle(context: Context, id: String): BoardStyle =
        BoardStyle.of(prefs(context).getString("cardStyle.$id", null))

    fun setCardStyle(context: Context, id: String, style: BoardStyle) =
        prefs(context).edit().putString("cardStyle.$id", style.key).apply()

    // -- which board each widget shows ----------------------------------------------------

    fun widgetBoard(context: Context, widgetId: Int): String? =
        prefs(context).getString("widget.$widgetId", null)

    fun setWidgetBoard(context: Context, widgetId: Int, boardId: String) =
        prefs(context).edit().putString("widget.$widgetId", boardId).apply()

    fun forgetWidget(context: Context, widgetId: Int) =
        prefs(context).edit().remove("widget.$widgetId").apply()
}
