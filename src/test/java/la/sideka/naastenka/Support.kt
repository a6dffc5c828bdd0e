package la.sideka.naastenka

import android.content.Context
import androidx.test.core.app.ApplicationProvider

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
        Live.asks = emptyList()
        Live.toast = ""
        val local = Server("Local", base)
        Store.saveServers(context, Store.servers(context) + local)
        return local
    }
}
