/*
 * Exercises what the phone keeps in shared preferences: which boards Store reads back and retires,
 * how upsert and remove treat an existing entry and a board's invites and content, how
 * BoardContent merges sealed records and what it shows, and Repo's relative times and shortened
 * names. One BoardKeys and one board address serve the whole class, so records sealed here can be
 * opened with the same keys. A slot string is the base64url form of the slot bytes the keys give
 * for a kind and a name.
 */
package la.sideka.naastenka

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** What the phone keeps: boards in Store, a board's content in BoardContent, and Repo's short texts. */
@RunWith(AppTestRunner::class)
class StoreTest {
    private val context = Support.context
    private val address = "0f8fad5b-d9cb-469f-a165-70867728950e"
    /**
     * Random keys, made once per test instance. Both slot and sealed derive from them, so the map
     * keys built by slot() match the pairs built by sealed().
     */
    private val keys = BoardKeys(Crypto.bytes(64), Crypto.bytes(66))

    /**
     * Unless a test gives one, each board gets a random 64-byte symk. Every board shares the same
     * boardId.
     */
    private fun board(id: String, author: String = "", symk: ByteArray = Crypto.bytes(64)) = BoardConfig(
        id = id, name = id, author = author, boardId = address,
        symk = Crypto.b64u(symk), boardKey = Crypto.b64u(Crypto.bytes(66)),
    )

    private fun slot(kind: String, name: String) = Crypto.b64u(keys.slot(kind, name))

    /**
     * Pairs a record's slot bytes with the record sealed under associated data built from that
     * slot. This is the form merge takes.
     */
    private fun sealed(kind: String, name: String, record: JSONObject) =
        keys.slot(kind, name).let { it to Records.seal(record, Records.aad(address, it), keys) }

    @Test fun boardsWithoutKeysAreLeftOutThenRetired() {
        // A symk that is empty or 32 bytes long marks a board without usable keys.
        Store.save(context, listOf(board("a"), board("old1", symk = ByteArray(0)), board("b"), board("old2", symk = ByteArray(32))))
        // An entry that is no board at all is left out alone; the others are read and kept.
        val prefs = context.getSharedPreferences("naastenka", 0)
        // Appends a bare string to the stored JSON array, an entry that is no board object.
        prefs.edit().putString("boards", JSONArray(prefs.getString("boards", null)).put("old3").toString()).commit()
        assertEquals(listOf("a", "b"), Store.boards(context).map { it.id })
        // Three entries are removed: the two keyless boards and the bare string. The next call
        // finds nothing more.
        assertEquals(3, Store.retireOldBoards(context))
        assertEquals(0, Store.retireOldBoards(context))
        assertEquals(listOf("a", "b"), Store.boards(context).map { it.id })
    }

    @Test fun upsertKeepsTheStoredAuthorAndRemoveTakesTheBoardsInvites() {
        Store.upsert(context, board("a", author = "Ema"))
        Store.upsert(context, board("b"))
        // When the stored author is non-empty, a later upsert keeps it over the new one, while
        // other fields such as the name are replaced. An empty stored author is filled in, as
        // board b shows.
        Store.upsert(context, board("a", author = "Iva").copy(name = "Flat 5"))
        Store.upsert(context, board("b", author = "Iva"))
        assertEquals(listOf("a" to "Ema", "b" to "Iva"), Store.boards(context).map { it.id to it.author })
        assertEquals("Flat 5", Store.board(context, "a")!!.name)

        // Each invite names its board. Removing board a must take i1 and i3 with it.
        Store.saveOpenInvites(context, listOf(OpenInvite("i1", "a", "l1", 1), OpenInvite("i2", "b", "l2", 2), OpenInvite("i3", "a", "l3", 3)))
        Store.save(context, "a", BoardContent(etag = "e1"))
        Store.remove(context, "a")
        assertEquals(listOf("b"), Store.boards(context).map { it.id })
        assertEquals(listOf("i2"), Store.openInvites(context).map { it.invite })
        // A removed board's content reads back as an empty BoardContent.
        assertEquals(BoardContent(), Store.content(context, "a"))
    }

    @Test fun mergeKeepsTheNewerRecordPerSlot() {
        val held = BoardContent(
            notes = mapOf(
                slot("note", "Ema") to NoteRecord("Ema", "held", 200, "n1"),
                slot("note", "Iva") to NoteRecord("Iva", "held", 200, "n2"),
            ),
            reactions = mapOf(slot("react", "Ema") to ReactionRecord("Ema", 200, emptyList())),
            etag = "e1",
        )
        // Held records carry 200. The incoming note with 100 loses and the one with 300 wins. The
        // note in a new slot is added. The slot holding 60 random bytes cannot be opened and is
        // skipped. Of the reactions, the held one is kept and the one in a new slot is added.
        val merged = held.merge(address, keys, null, listOf(
            sealed("note", "Ema", NoteRecord("Ema", "older", 100, "n0").json()),
            sealed("note", "Iva", NoteRecord("Iva", "newer", 300, "n3").json()),
            sealed("note", "Ada", NoteRecord("Ada", "new", 50, "n4").json()),
            keys.slot("note", "Bo") to Crypto.bytes(60),
            sealed("react", "Ema", ReactionRecord("Ema", 100, emptyList()).json()),
            sealed("react", "Iva", ReactionRecord("Iva", 100, emptyList()).json()),
        ), "e2")
        assertEquals(
            mapOf(slot("note", "Ema") to "held", slot("note", "Iva") to "newer", slot("note", "Ada") to "new"),
            merged.notes.mapValues { it.value.t },
        )
        assertEquals(mapOf(slot("react", "Ema") to 200L, slot("react", "Iva") to 100L), merged.reactions.mapValues { it.value.a })
        // The merge result takes the new etag.
        assertEquals("e2", merged.etag)
    }

    @Test fun shownGroupsReactionsAndDropsBlankNotes() {
        val a = slot("note", "Ema")
        val b = slot("note", "Iva")
        val c = slot("note", "Ada")
        val content = BoardContent(
            notes = mapOf(
                a to NoteRecord("Ema", "Hello", 100, "n1"),
                b to NoteRecord("Iva", "Later", 200, "n2"),
                c to NoteRecord("Ada", "", 300, "n3"),
                slot("note", "Bo") to NoteRecord("Bo", " \n", 400, "n4"),
            ),
            reactions = mapOf(
                "r1" to ReactionRecord("Ema", 20, listOf(ReactionEntry(a, "n1", "👍"), ReactionEntry(a, "old", "🎉"))),
                "r2" to ReactionRecord("Iva", 10, listOf(ReactionEntry(a, "n1", "👍"), ReactionEntry(b, "n2", "❤️"), ReactionEntry(c, "n3", "👍"))),
            ),
        )
        // Notes come newest first. The empty note and the whitespace-only note are dropped. A
        // reaction counts only where its entry names both the note's slot and its id, so the 🎉 on
        // "old" and the 👍 on the dropped note vanish. The second record's author is listed before
        // the first's.
        assertEquals(
            listOf(
                Note("Iva", "Later", 200, b, "n2", listOf(Reaction("❤️", listOf("Iva")))),
                Note("Ema", "Hello", 100, a, "n1", listOf(Reaction("👍", listOf("Iva", "Ema")))),
            ),
            content.shown(),
        )
        // Splits on whitespace and also between emoji written together. A blank string gives an
        // empty list.
        assertEquals(listOf("👍", "❤️", "🎉"), BoardContent.emojiList(" 👍 ❤️🎉 "))
        assertEquals(emptyList<String>(), BoardContent.emojiList("  "))
    }

    @Test fun repoTimesAndNames() {
        val now = 1_000_000_000_000L
        // Offsets back from now, in milliseconds. A future time reads as now, and so does anything
        // under a minute. Beyond that the text counts whole minutes, hours, then days, rounded
        // down: 86 399 999 ms is 23 h.
        val back = listOf(-5_000L, 59_999L, 60_000L, 3_599_999L, 7_200_000L, 86_399_999L, 3 * 86_400_000L)
        assertEquals(listOf("now", "now", "1 min ago", "59 min ago", "2 h ago", "23 h ago", "3 d ago"), back.map { Repo.ago(now - it, now) })
        assertEquals(listOf("now", "now", "1m", "59m", "2h", "23h", "3d"), back.map { Repo.short(now - it, now) })
        // A name that fits the limit is kept whole, leading space and all. If it does not, its
        // first word is kept when that fits. Otherwise the text is cut so that it plus "…" is the
        // limit, e.g. "Alex…" for 5, though at least one letter stays even with 0.
        assertEquals("Ema", Repo.shortName("Ema Novak", 5))
        assertEquals("Alex…", Repo.shortName("Alexandra Novak", 5))
        assertEquals("A…", Repo.shortName("Alexandra", 0))
        assertEquals(" Ema", Repo.shortName(" Ema", 8))
    }
}
