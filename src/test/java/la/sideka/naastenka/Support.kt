package la.sideka.naastenka

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * What the tests share: the board server stand-in on a free port of this machine, the device's
 * keystore stand-in installed as the device would have it, and the server added to the app's own
 * Servers list as a person would.
 */
object Support {
    init { stubs.AndroidKeyStoreStandIn.install() }

    val server: stubs.BoardServer by lazy { stubs.BoardServer.start(0) }

    val base: String get() = "http://127.0.0.1:${server.port()}"

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** This machine's server in the app's Servers list; Live starts empty. */
    fun local(): Server {
        phones.clear()
        Live.asks = emptyList()
        Live.toast = ""
        val local = Server("Local", base)
        Store.saveServers(context, Store.servers(context) + local)
        return local
    }

    /** An approved board on this machine's server, made through Repo as the new-board dialog does. */
    fun board(name: String = "Flat 4", author: String = "Ema"): BoardConfig = runBlocking {
        val made = Repo.createBoard(context, name, listOf("👍", "🍲"), author, local().url).getOrThrow()
        Repo.checkIn(context)
        Store.board(context, made.id)!!
    }

    /** MainActivity started as Android starts it, opened with [link] when given. */
    fun launch(link: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(context, MainActivity::class.java).apply { if (link != null) { action = Intent.ACTION_VIEW; data = Uri.parse(link) } },
    )

    /** Waits (the server works on other threads) until [text] shows. */
    fun ComposeTestRule.await(text: String, substring: Boolean = false) = try {
        waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        val shown = onAllNodes(SemanticsMatcher("any") { true }, true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { t -> t.text } }
        throw AssertionError("\"$text\" did not show; the screen shows $shown", e)
    }

    /**
     * Waits until the app's work on other threads (check-in, refreshes) is over and the main
     * thread has taken in what it wrote, so that nothing lands after the test's end.
     */
    fun quiet() {
        var calm = 0
        while (calm < 5) {
            calm = if (Repo.checking.isLocked || Live.refreshing.isNotEmpty()) 0 else calm + 1
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val phones = mutableMapOf<String, Map<String, *>>()

    /** Swaps this phone's stored state for the phone called [name]: a second device for invites. */
    fun phone(name: String, current: String) {
        val prefs = context.getSharedPreferences("naastenka", Context.MODE_PRIVATE)
        phones[current] = prefs.all.toMap()
        val edit = prefs.edit().clear()
        phones[name].orEmpty().forEach { (k, v) ->
            when (v) {
                is String -> edit.putString(k, v)
                is Long -> edit.putLong(k, v)
                is Int -> edit.putInt(k, v)
                is Boolean -> edit.putBoolean(k, v)
            }
        }
        edit.commit()
    }
}
