/*
 * Checks how Api turns HTTP answers into replies and errors. It uses a minimal socket server that
 * answers each path with a canned status line, headers and body, and a device signer backed by an
 * in-memory EC P-256 key. Against the shared local board server, it then checks that Wire
 * registers again when the server no longer knows the device id, and that Repo gives host and
 * guest the same join phrase.
 */
package la.sideka.naastenka

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

/** Api's reading of what a server answers, and Wire's and Repo's signed calls to servers on 127.0.0.1. */
@RunWith(AppTestRunner::class)
class WireTest {
    private val context = Support.context

    /**
     * A P-256 key pair made in memory for each test instance. publicKey is its SPKI encoding, and
     * sign uses SHA-256.
     */
    private val signer = object : DeviceSigner {
        private val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        override val publicKey = Crypto.spki(pair.public)
        override fun sign(message: ByteArray) = Crypto.sign(pair.private, "SHA256", message)
    }

    /** A server on 127.0.0.1 answering each path with a fixed status, header lines and body. */
    private fun fixedServer(answers: Map<String, Triple<String, List<String>, String>>): ServerSocket {
        // Port 0 makes the system pick a free port. The socket is bound to loopback only, with a
        // backlog of 50.
        val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            try {
                // Connections are served one at a time, and each is closed after one answer.
                while (true) socket.accept().use { s ->
                    val request = s.getInputStream().bufferedReader()
                    // The request line reads METHOD PATH VERSION, so index 1 is the path.
                    val path = request.readLine().split(" ")[1]
                    // Skips header lines up to the blank line. Any request body is left unread.
                    while (request.readLine().orEmpty().isNotEmpty()) Unit
                    // Only paths listed in answers may be requested.
                    val (status, headers, body) = answers.getValue(path)
                    val bytes = body.toByteArray()
                    // The lines are joined with CRLF, and the two trailing empty strings end the
                    // head with a blank line. Content-Length and Connection: close let the client
                    // read the body and stop.
                    val head = listOf("HTTP/1.1 $status") + headers + listOf("Content-Length: ${bytes.size}", "Connection: close", "", "")
                    s.getOutputStream().apply { write(head.joinToString("\r\n").toByteArray()); write(bytes); flush() }
                }
            } catch (closed: IOException) {
                // the test is over
            }
        }
        // Closing the returned socket, as use does, makes accept throw IOException, which ends the
        // thread.
        return socket
    }

    @Test fun answersBecomeRepliesRefusalsOrUnauthorized() = fixedServer(mapOf(
        "/304" to Triple("304 Not Modified", listOf("ETag: \"e1\""), ""),
        "/404" to Triple("404 Not Found", emptyList(), """{"error":"no such board"}"""),
        "/413" to Triple("413 Payload Too Large", emptyList(), ""),
        "/429" to Triple("429 Too Many Requests", emptyList(), ""),
        "/400" to Triple("400 Bad Request", emptyList(), """{"error":"slot id is not 32 bytes"}"""),
        "/500" to Triple("500 Internal Server Error", emptyList(), "  boom  "),
        "/503" to Triple("503 Service Unavailable", emptyList(), ""),
        "/401" to Triple("401 Unauthorized", listOf("Date: Sun, 06 Nov 1994 08:49:37 GMT"), ""),
        "/401-no-date" to Triple("401 Unauthorized", emptyList(), ""),
    )).use { server ->
        val base = "http://127.0.0.1:${server.localPort}"
        // A plain GET signed by the test signer, with the other optional arguments left empty.
        fun get(path: String, at: String = base) = Api.exchange(at, "GET", path, null, null, signer, null, 0)
        fun refusal(path: String, at: String = base) = assertThrows(Api.Refused::class.java) { get(path, at) }.message

        // A 304 comes back as a reply rather than a throw, with its ETag kept in quotes.
        assertEquals(304 to "\"e1\"", get("/304").let { it.status to it.etag })
        assertEquals(Api.NOT_FOUND, refusal("/404"))
        assertEquals("That is too big for the server.", refusal("/413"))
        assertEquals("The server is rate-limiting this device. Try again later.", refusal("/429"))
        // Other refusals carry the status with the server's error field, the trimmed plain body,
        // or "no reason given" when the body is empty.
        assertEquals("The server refused (400): slot id is not 32 bytes", refusal("/400"))
        assertEquals("The server refused (500): boom", refusal("/500"))
        assertEquals("The server refused (503): no reason given", refusal("/503"))
        // A plain http address with a public name is refused with this message instead of the 404
        // answer.
        assertEquals("This app only talks to https servers, or plain http on your own network.", refusal("/404", "http://board.example"))
        // Unauthorized carries the Date header as epoch milliseconds, and null when there is none.
        assertEquals(784_111_777_000L, assertThrows(Api.Unauthorized::class.java) { get("/401") }.serverTime)
        assertNull(assertThrows(Api.Unauthorized::class.java) { get("/401-no-date") }.serverTime)
    }

    @Test fun anUnknownDeviceRegistersAgainAndTheCallGoesThrough() {
        val base = Support.local().url
        val identity = Store.identity(context, base)
        val first = Wire.device(context, base).first
        val unknown = UUID.randomUUID().toString()
        // Stores a device id the server has never seen for this identity.
        Store.saveDeviceId(context, identity, unknown)
        // The call still returns 200 because Wire registers the device again. The new id stored
        // differs from both the unknown one and the first.
        assertEquals(200, Wire.call(context, base, "GET", "/v2/invites/me").status)
        val fresh = Store.deviceId(context, identity)
        assertNotNull(fresh)
        assertNotEquals(unknown, fresh)
        assertNotEquals(first, fresh)
    }

    @Test fun hostAndGuestSeeTheSamePhrase() = runBlocking {
        val server = Support.local()
        val created = Repo.createBoard(context, "Flat 4", listOf("👍"), "Ema", server.url).getOrThrow()
        Repo.checkIn(context)
        val host = Store.board(context, created.id)!!
        // The host's invite link is parsed back, as a guest's tap would read it.
        val invite = Invite.parse(Repo.link(host, Repo.makeInvite(context, host).getOrThrow()))!!
        // The guest is another device on the same server: the address with its scheme in capitals is another identity.
        val join = Repo.redeem(context, invite.copy(server = "HTTP" + invite.server.removePrefix("http")), "Iva").getOrThrow()
        // The host's check-in returns exactly one pending join. Host and guest must see the same
        // invite and phrase.
        val ask = Repo.checkIn(context).single()
        assertEquals(join.invite, ask.invite)
        assertEquals(join.phrase, ask.phrase)
    }
}
