/*
 * Drives the app's screens with Compose test actions and checks the results on screen, in Store,
 * in Repo's replies and in what the server holds. Each test seeds its state first, with boards
 * from Support.board and invites from Repo. It then launches MainActivity through Support.launch
 * or ActivityScenario inside use, so the activity is closed before the assertions that follow the
 * block run. Support.phone switches which phone later calls act as; redeemed and the join tests go
 * to the guest and back, so code after them runs as the host again.
 */
package la.sideka.naastenka

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import la.sideka.naastenka.Support.await
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app's jobs on its screens, as a person does them, against the board server stand-in. */
@RunWith(AppTestRunner::class)
class AppTest {
    /**
     * An empty compose rule starts no activity of its own; each test launches MainActivity itself,
     * and the rule only finds and drives the nodes of whatever is running.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context = Support.context

    @After fun quiet() = Support.quiet()

    /**
     * Polls for up to 10 seconds until no node carries exactly this text, and fails the test with
     * a timeout if one still does; it is used after actions whose effect is a node going away.
     */
    private fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** What the server holds of the board, read as this phone. */
    private fun onServer(board: BoardConfig) =
        Wire.call(context, board.base, "GET", "/v2/boards/${board.address}", board = board.keys).json!!

    @Test fun startRetiresOldBoardsAndLinks() {
        // A board of the old version: no keys.
        context.getSharedPreferences("naastenka", 0).edit()
            .putString("boards", JSONArray().put(JSONObject().put("id", "old").put("name", "Old")).toString()).commit()
        Support.launch().use {
            rule.await("No boards yet", substring = true)
            assertEquals("Boards from the old version can't be read any more — ask for new invites.", ShadowToast.getTextOfLatestToast())
        }
        // Zero here means start-up already retired the seeded board, so a second pass finds
        // nothing left.
        assertEquals(0, Store.retireOldBoards(context))
        // A link in the old format is refused with a toast, and the app still reaches its home
        // screen.
        Support.launch("naastenka://join#b=x&k=old").use {
            rule.await("New board")
            assertEquals("That is an invite from the old version, which no longer works. Ask for a new link.", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test fun serversAddEditAndRemove() {
        Support.launch().use {
            rule.await("Settings")
            rule.onNodeWithText("Settings").performClick()
            rule.onNodeWithText("Servers…").performClick()
            rule.onNodeWithText("Add").performClick()
            rule.onNodeWithText("Name").performTextInput("Home")
            rule.onNodeWithText("Address").performTextClearance()
            rule.onNodeWithText("Address").performTextInput("localhost:1")
            // The Save button is present even with an address pointing at port 1; the test only
            // checks that it exists, then types the real address.
            assertFalse(rule.onAllNodesWithText("Save").fetchSemanticsNodes().isEmpty())
            rule.onNodeWithText("Address").performTextClearance()
            rule.onNodeWithText("Address").performTextInput(Support.base.replace("127.0.0.1", "localhost"))
            rule.onNodeWithText("Save").performClick()
            rule.await("Home")
            // A board lives there, so it moves along when the address changes, and blocks removal.
            val board = runBlocking {
                // The board is created on the localhost form of the same address, so it belongs to
                // the server just added.
                Repo.createBoard(context, "Shed", emptyList(), "Ema", Support.base.replace("127.0.0.1", "localhost")).getOrThrow()
            }
            rule.onNodeWithText("Edit").performClick()
            rule.onNodeWithText("Address").performTextClearance()
            rule.onNodeWithText("Address").performTextInput(Support.base)
            rule.onNodeWithText("Save").performClick()
            rule.await("127.0.0.1", substring = true)
            // Editing the server's address rewrote the stored board's base to match, from the
            // localhost form to Support.base.
            assertEquals(Support.base, Store.board(context, board.id)!!.base)
            rule.onNodeWithText("Remove").performClick()
            rule.await("Cannot remove")
            rule.await("1 board lives on 127.0.0.1", substring = true)
            rule.onNodeWithText("OK").performClick()
            // Removing the board straight from Store clears the block, so the second Remove goes
            // through.
            Store.remove(context, board.id)
            rule.onNodeWithText("Remove").performClick()
            gone("Home")
        }
        assertEquals(Server.DEFAULTS, Store.servers(context))
    }

    @Test fun newBoardWaitsForApproval() {
        val local = Support.local()
        Support.launch().use { scenario ->
            rule.await("New board")
            rule.onNodeWithText("New board").performClick()
            rule.onNodeWithText("Name").performTextInput("Allotment")
            rule.onNodeWithText("Reactions").performTextInput("🍅 🥕")
            rule.onNodeWithText("Your name on this board").performTextInput("Peťo")
            // The server choice sits below the fold, so it is scrolled into view before it is
            // clicked.
            rule.onNodeWithText(local.title).performScrollTo().performClick()
            rule.onNodeWithText("Create").performClick()
            rule.await("Waiting for the server to approve this board.")
            assertEquals("Asked for Allotment. It shows as waiting until it is approved.", ShadowToast.getTextOfLatestToast())
            val board = Store.boards(context).single()
            assertEquals(listOf("🍅", "🥕"), board.emoji)
            assertTrue(board.isPending)
            // Coming back to the app checks in, and the server has approved it.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            rule.await("Nothing on the board yet.")
            assertTrue(Store.board(context, board.id)!!.isConfigured)
        }
    }

    @Test fun openBoardReadsTheServer() {
        val board = Support.board()
        runBlocking { Repo.post(context, board, "Keys are under the mat").getOrThrow() }
        // A phone that has read nothing yet.
        Store.save(context, board.id, BoardContent())
        Store.save(context, board.id, Snapshot())
        Support.launch().use {
            rule.await("Flat 4")
            rule.onNodeWithText("Flat 4").performClick()
            rule.await("Keys are under the mat")
            rule.await("fetched now")
        }
        assertEquals(listOf("Keys are under the mat"), Store.snapshot(context, board.id).notes.map { it.text })
    }

    /**
     * With an empty author, opening the board to write asks for a name first, and the composer
     * appears only after the name is saved.
     */
    @Test fun widgetOpensTheComposerAfterAName() {
        val board = Support.board(author = "")
        val open = Intent(context, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_BOARD, board.id).putExtra(MainActivity.EXTRA_COMPOSE, true)
        ActivityScenario.launch<MainActivity>(open).use {
            rule.await("Pick your name on Flat 4")
            rule.onNodeWithText("Your name").performTextInput("Miška")
            rule.onNodeWithText("Save").performClick()
            rule.await("Write a note as Miška")
        }
        assertEquals("Miška", Store.board(context, board.id)!!.author)
    }

    @Test fun postAndReact() {
        val board = Support.board()
        Support.launch().use {
            rule.await("Flat 4")
            rule.onNodeWithText("Flat 4").performClick()
            rule.onNodeWithText("Write a note as Ema").performTextInput("Beers at five")
            rule.onNodeWithText("Post").performClick()
            rule.await("Sent — post again")
            // Clicking the note brings up its reactions; the count appears next to the emoji once
            // the reaction is sent.
            rule.onNodeWithText("Beers at five").performClick()
            rule.await("👍")
            rule.onNodeWithText("👍").performClick()
            rule.await("👍1")
        }
        // The local content is cleared before refresh, so the note and reaction read back come
        // from the server.
        Store.save(context, board.id, BoardContent())
        val read = runBlocking { Repo.refresh(context, board).getOrThrow() }.single()
        assertEquals("Beers at five", read.text)
        assertEquals(listOf(Reaction("👍", listOf("Ema"))), read.reactions)
    }

    @Test fun eraseAndRename() {
        val board = Support.board()
        runBlocking { Repo.post(context, board, "Plants watered").getOrThrow() }
        Support.launch().use {
            rule.await("Flat 4")
            rule.onNodeWithText("Flat 4").performClick()
            rule.onNodeWithText("Plants watered").performClick()
            rule.onNodeWithText("Erase").performClick()
            gone("Plants watered")
            // This note is posted under the old name outside the screen, so the rename has a note
            // in the old slot to leave behind.
            runBlocking { Repo.post(context, Store.board(context, board.id)!!, "Back again").getOrThrow() }
            rule.onNodeWithText("Edit").performClick()
            rule.onNodeWithText("Your name on this board").performTextClearance()
            rule.onNodeWithText("Your name on this board").performTextInput("Emka")
            rule.onNodeWithText("Save").performScrollTo().performClick()
            rule.await("Write a note as Emka")
            // Right after the rename, the old name is kept as staleAuthor.
            assertEquals("Ema", Store.board(context, board.id)!!.staleAuthor)
            rule.onNodeWithText("Write a note as Emka").performTextInput("New name")
            rule.onNodeWithText("Post").performClick()
            rule.await("Sent — post again")
        }
        // The old name's note went with the old slot.
        Store.save(context, board.id, BoardContent())
        val notes = runBlocking { Repo.refresh(context, board).getOrThrow() }
        assertEquals(listOf("Emka" to "New name"), notes.map { it.author to it.text })
        // Posting under the new name leaves staleAuthor empty again.
        assertEquals("", Store.board(context, board.id)!!.staleAuthor)
    }

    @Test fun editSealsSettingsMutesAndChecks() {
        val board = Support.board()
        // Kept as a raw string so the end of the test can show that the server's copy changed.
        val before = onServer(board).getString("settings")
        runBlocking { Repo.post(context, board, "Who took the big pot?").getOrThrow() }
        Support.launch().use {
            rule.await("Flat 4")
            rule.onNodeWithText("Flat 4").performClick()
            rule.onNodeWithText("Edit").performClick()
            rule.onNodeWithText("Check connection").performScrollTo().performClick()
            // The report names the server's address and port, the note count and the author used
            // for signing.
            rule.await("127.0.0.1:${Support.server.port()}: 1 note · signing as Ema")
            // The name field is found by its current text, then, once cleared, by its label.
            rule.onNodeWithText("Flat 4").performTextClearance()
            rule.onNodeWithText("Board name").performTextInput("Flat 5")
            // The one toggleable node on the sheet is clicked, and the end of the test finds Ema
            // in muted.
            rule.onNode(isToggleable()).performScrollTo().performClick()
            rule.onNodeWithText("Save").performScrollTo().performClick()
            gone("Board name")
            rule.await("fetched", substring = true)
            // Ema wrote the note, so with Ema muted it is no longer listed.
            assertTrue(rule.onAllNodesWithText("Who took the big pot?").fetchSemanticsNodes().isEmpty())
        }
        val saved = Store.board(context, board.id)!!
        assertEquals("Flat 5", saved.name)
        assertEquals(listOf("Ema"), saved.muted)
        assertTrue(before != onServer(board).getString("settings"))
    }

    @Test fun leaveFromEditAndFromTheList() {
        val first = Support.board("Flat 4")
        val second = Support.board("Shed")
        Support.launch().use {
            rule.await("Flat 4")
            rule.onNodeWithText("Flat 4").performClick()
            rule.onNodeWithText("Edit").performClick()
            rule.onNodeWithText("Leave board").performScrollTo().performClick()
            rule.await("Shed")
            gone("Flat 4")
            rule.onNodeWithText("Shed").performTouchInput { swipeLeft() }
            rule.await("Leave Shed?")
            // Matching exactly Leave and requiring a click action picks the confirm button.
            rule.onNode(hasText("Leave") and hasClickAction()).performClick()
            rule.await("No boards yet", substring = true)
        }
        assertTrue(Store.boards(context).isEmpty())
        for (board in listOf(first, second)) {
            val refused = runCatching { onServer(board) }.exceptionOrNull()
            // After leaving, reading either board as this phone fails with the server's not-found
            // message.
            assertEquals(Api.NOT_FOUND, refused?.message)
        }
    }

    @Test fun inviteShowsLinkAndCodeAndIsWithdrawn() {
        val board = Support.board()
        Support.launch().use {
            rule.await("Flat 4")
            rule.onNodeWithText("Flat 4").performTouchInput { swipeRight() }
            rule.await("Invite to Flat 4")
            rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("QR code for an invite to this board").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Copy link").performClick()
            val link = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
            // The clipboard link is the one Repo.link makes from the single open invite, and it
            // parses back to this board's address.
            assertEquals(Repo.link(board, Store.openInvites(context).single()), link)
            assertEquals(board.address, Invite.parse(link)!!.board)
            rule.onNodeWithText("Share").performClick()
            // Share hands the link to the system chooser, seen as the next activity Robolectric
            // recorded as started.
            assertEquals("android.intent.action.CHOOSER", shadowOf(it.let { _ -> Support.context as android.app.Application }).nextStartedActivity.action)
            rule.onNodeWithText("‹ Back").performClick()
            rule.await("Withdraw")
            // Withdraw is on the list again after going back, and clicking it removes the open
            // invite.
            rule.onNodeWithText("Withdraw").performClick()
            gone("Withdraw")
        }
        assertTrue(Store.openInvites(context).isEmpty())
    }

    /** A host's invite redeemed on a second phone: returns the guest's pending join. */
    private fun redeemed(board: BoardConfig): PendingJoin = runBlocking {
        // Makes the invite as the host, then redeems it as the guest; the phone is switched back
        // to the host before returning, so callers carry on as the host.
        val open = Repo.makeInvite(context, board).getOrThrow()
        val link = Repo.link(board, open)
        Support.phone("guest", current = "host")
        val join = Repo.redeem(context, Invite.parse(link)!!, "Zajo").getOrThrow()
        Support.phone("host", current = "guest")
        join
    }

    @Test fun hostLetsInOrTurnsAway() {
        val board = Support.board()
        val first = redeemed(board)
        val second = redeemed(board)
        Support.launch().use {
            // Check-in on coming to the app finds both asks, each with the guest's words.
            rule.await(first.phrase.replace('-', ' '))
            rule.await(second.phrase.replace('-', ' '))
            // Clicking the first of the two let-in buttons leaves one ask, which the wait on
            // Live.asks confirms.
            rule.onAllNodesWithText("Words match — let in")[0].performClick()
            rule.waitUntil(10_000) { Live.asks.size == 1 }
            rule.onNodeWithText("Not them").performClick()
            gone("Not them")
        }
        assertTrue(Store.openInvites(context).isEmpty())
        // The first guest is on the board now: the server handed it the sealed keys.
        Support.phone("guest", current = "host")
        // Read as the guest, the invites received on this server are keyed by invite id; the
        // accepted one carries sealed keys and the turned-away one is absent.
        val received = Repo.myInvites(context, board.base).second.associateBy { it.invite }
        assertEquals("accepted", received[first.invite]?.state)
        assertNotNull(received[first.invite]?.sealed)
        assertNull(received[second.invite])
    }

    @Test fun guestJoinsByLinkAndCheckInFinishes() {
        val board = Support.board()
        val link = Repo.link(board, runBlocking { Repo.makeInvite(context, board).getOrThrow() })
        Support.phone("guest", current = "host")
        // Starting from the defaults lets the end of the test show that joining added the link's
        // server.
        Store.saveServers(context, Server.DEFAULTS)
        Support.launch(link).use {
            rule.await("Join a board")
            rule.onNodeWithText("Join").performClick()
            rule.onNodeWithText("Your name").performTextInput("Zajo")
            rule.onNodeWithText("Join").performClick()
            // The pending join is written after the Join press, so the test waits for it before
            // reading its phrase.
            rule.waitUntil(10_000) { Store.joins(context).isNotEmpty() }
            val join = Store.joins(context).single()
            rule.await(join.phrase.replace('-', ' '))
            // The host compares the words and lets this phone in.
            Support.phone("host", current = "guest")
            // As the host, check-in returns the single ask, whose phrase must match the words the
            // guest sees.
            val ask = runBlocking { Repo.checkIn(context) }.single()
            assertEquals(join.phrase, ask.phrase)
            runBlocking { Repo.confirm(context, ask).getOrThrow() }
            Support.phone("guest", current = "host")
            // The sheet's polling checks in; the sealed keys open, the board's settings do not.
            rule.await("Could not open the invite", substring = true)
        }
        // Joining by link added the link's server to this phone's list.
        assertTrue(Store.servers(context).any { it.url == Support.base })
        assertEquals(
            "Could not open the invite: the board's settings did not open with what was sealed to this phone",
            Store.joins(context).single().problem,
        )
    }

    @Test fun dismissPendingJoin() {
        val board = Support.board()
        redeemed(board)
        Support.phone("guest", current = "host")
        Support.launch().use {
            rule.await("Joining a board — step 3 of 4")
            rule.onNodeWithText("Stop waiting").performClick()
            gone("Joining a board — step 3 of 4")
        }
        assertTrue(Store.joins(context).isEmpty())
    }

    @Test fun settingsLinksAndWidgetGuide() {
        Support.launch().use {
            rule.await("Settings")
            rule.onNodeWithText("Settings").performClick()
            rule.onNodeWithText("Version 2.0").performScrollTo()
            rule.onNodeWithText("Privacy").performScrollTo().performClick()
            // The privacy link leaves the app as an activity start that carries Links.PRIVACY as
            // its data.
            val opened = shadowOf(context as android.app.Application).nextStartedActivity
            assertEquals(Links.PRIVACY, opened.dataString)
            rule.onNodeWithText("Widgets").performScrollTo().performClick()
            BoardStyle.entries.forEach { rule.await(it.summary) }
            rule.onNodeWithText("Done").performClick()
            gone(BoardStyle.SPLIT.summary)
        }
    }
}
