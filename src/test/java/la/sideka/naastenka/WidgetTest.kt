/*
 * Renders the three widget faces through Glance into real views under Robolectric's native
 * graphics and reads their texts back. It also checks the hints shown when a board is missing or
 * pending, runs the refresh action and the background worker against the local board server, and
 * drives the configuration activity and widget removal. Boards come from Support.board and then
 * get a hand-written snapshot whose notes are an hour apart. After each test, Support.quiet waits
 * out the background work so nothing lands in the next test.
 */
package la.sideka.naastenka

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The home-screen widgets' jobs: their faces, hints, refresh button, configuration, removal and background refresh. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    /**
     * The rule starts no activity of its own. It only finds and clicks nodes in the activities the
     * tests launch.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val context = Support.context
    /**
     * A square and a much smaller size, so tests can compare how note text is fitted.
     */
    private val large = DpSize(320.dp, 320.dp)
    private val small = DpSize(130.dp, 115.dp)
    /**
     * One hour in milliseconds, the spacing between snapshot notes.
     */
    private val hour = 3_600_000L

    @After fun quiet() = Support.quiet()

    /**
     * Collects the text of every TextView in the tree, depth first in child order. Other leaf
     * views add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The fitted note's own text view (R.layout.widget_note). */
    private fun View.note(): TextView = findViewById(R.id.note)!!

    /**
     * Without an id the widget is composed as an unplaced one. With a placed id, the board stored
     * for that widget id is the one it shows. Applying the RemoteViews into a FrameLayout inflates
     * views the test can inspect.
     */
    private fun render(widget: GlanceAppWidget, size: DpSize = large, id: GlanceId? = null): View = runBlocking {
        val views = if (id == null) widget.compose(context, size = size) else widget.compose(context, id, size = size)
        views.apply(context, FrameLayout(context))
    }

    /** A widget placed on the home screen under [widgetId], as the launcher would bind it. */
    private fun placed(widgetId: Int): GlanceId {
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, BoardWidgetReceiver::class.java) }
        // Robolectric's shadow records the binding so that GlanceAppWidgetManager can map the
        // widget id to a GlanceId.
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(widgetId, info)
        return GlanceAppWidgetManager(context).getGlanceIdBy(widgetId)
    }

    /** An approved board whose stored snapshot holds [notes] texts, newest first, an hour apart. */
    private fun boardWith(vararg notes: String): BoardConfig {
        val board = Support.board()
        val now = System.currentTimeMillis()
        // Authors repeat after eight notes. Note i is dated (i + 2) hours back, so the newest is 2
        // hours old.
        val authors = listOf("Ema", "Ivo", "Tea", "Luka", "Mia", "Nik", "Ana", "Pia")
        Store.save(context, board.id, Snapshot(
            notes.mapIndexed { i, t -> Note(authors[i % authors.size], t, now - (i + 2) * hour) }, "Ema", now))
        return board
    }

    @Test fun singleFaceShowsTheNewestNoteWithAuthorAndTimeSizedToTheWidget() {
        boardWith("Pick up the keys", "Rent is due", "Plants need water")
        val big = render(BoardWidget())
        val note = big.note()
        assertEquals("Pick up the keys", note.text.toString())
        val shown = texts(big)
        // The newest note is 2 hours old, hence "2 h ago" after its author.
        assertTrue(shown.toString(), "Ema · 2 h ago" in shown)
        assertFalse(shown.toString(), "Rent is due" in shown || "Plants need water" in shown)
        val tiny = render(BoardWidget(), small).note()
        // The fitted text is larger in the 320 dp square than in the 130 by 115 dp size.
        assertTrue("${note.textSize} vs ${tiny.textSize}", note.textSize > tiny.textSize)
    }

    @Test fun splitFaceShowsTheNewestBesideTheOthers() {
        boardWith("Pick up the keys", "Rent is due", "Plants need water")
        val root = render(SplitWidget())
        assertEquals("Pick up the keys", root.note().text.toString())
        val shown = texts(root)
        // The newest note appears once, as the main note and not again in the list beside it. The
        // remaining notes keep newest-first order.
        assertEquals(shown.toString(), 1, shown.count { it == "Pick up the keys" })
        assertTrue(shown.toString(), "Rent is due" in shown && "Plants need water" in shown)
        assertTrue(shown.indexOf("Rent is due") < shown.indexOf("Plants need water"))
    }

    @Test fun feedFaceListsNewestFirstAndCountsWhatDoesNotFit() {
        val notes = (1..6).map { "Note number $it about the flat and what still has to be done there" }
        boardWith(*notes.toTypedArray())
        val all = texts(render(FeedWidget()))
        // At the large size all six notes show in full and in order, with no overflow line.
        assertEquals(notes, all.filter { it in notes })
        assertFalse(all.toString(), all.any { it.endsWith(" more") })

        val few = texts(render(FeedWidget(), small))
        val more = few.single { it.startsWith("+") && it.endsWith(" more") }
        // A note cut short ends in "…", so it is matched to its source by prefix. Blank texts are
        // excluded because an empty prefix would match every note.
        val shown = few.filter { t -> notes.any { it.startsWith(t.removeSuffix("…")) } && t.isNotBlank() }
        assertTrue(few.toString(), shown.isNotEmpty() && shown.size < notes.size)
        // The overflow line counts the notes left out: 6 notes with 2 shown gives "+4 more".
        assertEquals(few.toString(), "+${notes.size - shown.size} more", more)
    }

    @Test fun hintsSayWhatIsMissing() {
        // With no board at all, the face shows the add-a-board hint and the never-fetched sync
        // line.
        val none = texts(render(BoardWidget()))
        assertTrue(none.toString(), "Open Naastenka to add a board." in none)
        assertTrue(none.toString(), " never fetched" in none)

        val pending = runBlocking {
            // The board is created but not checked in, so it stays unapproved.
            Repo.createBoard(context, "Flat 4", listOf("👍"), "Ema", Support.local().url).getOrThrow()
        }
        // Ties widget id 5 to the pending board so that the placed widget below shows it.
        Store.setWidgetBoard(context, 5, pending.id)
        val waiting = texts(render(BoardWidget(), id = placed(5)))
        assertTrue(waiting.toString(), "Waiting for the server to approve this board." in waiting)
    }

    @Test fun refreshActionFetchesWhatOthersPostedIntoTheFace() = runBlocking {
        val board = Support.board()
        // The post goes to the server only; the stored snapshot is not refreshed.
        Repo.post(context, board, "Mine from this morning").getOrThrow()
        // Ivo posts to the same board from elsewhere; this board's snapshot does not know yet.
        val ivo = board.copy(id = "ivo-phone", author = "Ivo")
        // The copy keeps the same server board and keys under another id and author, so it posts
        // as a second device.
        Store.upsert(context, ivo)
        Repo.post(context, ivo, "Fresh from Ivo").getOrThrow()
        // Before refreshing, the first board's snapshot still holds only its own note.
        assertEquals("Mine from this morning", render(BoardWidget()).note().text.toString())

        // RefreshAction does not read the id; an unplaced one keeps Glance's session updates out of this test.
        RefreshAction().onAction(context, object : GlanceId {}, actionParametersOf(RefreshAction.BOARD to board.id))

        val root = render(BoardWidget())
        assertEquals("Fresh from Ivo", root.note().text.toString())
        // The other author's note was just posted, so its age reads "now".
        assertTrue(texts(root).toString(), "Ivo · now" in texts(root))
    }

    @Test fun configActivityStoresTheTappedBoardAndReturnsOk() {
        val board = Support.board()
        runBlocking { Repo.createBoard(context, "Still pending", listOf("👍"), "Ema", Support.local().url).getOrThrow() }
        val intent = Intent(context, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42)
        // Launched for a result so that the returned code and widget id can be read.
        val scenario = ActivityScenario.launchActivityForResult<WidgetConfigActivity>(intent)

        // The unapproved board is not offered.
        compose.onNodeWithText("Still pending").assertDoesNotExist()
        compose.onNodeWithText("Flat 4").performClick()

        assertEquals(board.id, Store.widgetBoard(context, 42))
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        // The widget id is echoed back in the result, as the launcher expects.
        assertEquals(42, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test fun configActivityWithoutBoardsStillAddsTheWidget() {
        val intent = Intent(context, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 43)
        val scenario = ActivityScenario.launchActivityForResult<WidgetConfigActivity>(intent)

        // With no boards to pick, adding the widget still returns OK but stores no board for it.
        compose.onNodeWithText("Add the widget anyway").performClick()

        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertNull(Store.widgetBoard(context, 43))
    }

    @Test fun removingAWidgetForgetsItsBoard() {
        Store.setWidgetBoard(context, 7, "board-a")
        Store.setWidgetBoard(context, 8, "board-b")
        val deleted = Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setComponent(ComponentName(context, BoardWidgetReceiver::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
        // Broadcast to the receiver, then the main looper runs until idle so the receiver has
        // handled it before the checks.
        context.sendBroadcast(deleted)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(Store.widgetBoard(context, 7))
        // Only the deleted widget's entry is dropped.
        assertEquals("board-b", Store.widgetBoard(context, 8))
    }

    @Test fun refreshWorkerApprovesPendingBoardsAndFetchesTheirNotes() = runBlocking {
        val board = Support.board()
        Repo.post(context, board, "Hello").getOrThrow()
        // Back to how the phone saw it before the server approved it: pending, nothing fetched.
        Store.upsert(context, board.copy(approved = false))
        Store.save(context, board.id, Snapshot())

        // doWork runs directly, with no WorkManager scheduling.
        val result = TestListenableWorkerBuilder<RefreshWorker>(context).build().doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(Store.board(context, board.id)!!.isConfigured)
        val snap = Store.snapshot(context, board.id)
        assertEquals(listOf("Hello"), snap.notes.map { it.text })
        // A syncedAt above zero shows that a fetch was stored.
        assertTrue(snap.syncedAt > 0)
    }
}
