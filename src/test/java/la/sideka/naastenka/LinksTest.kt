/*
 * Checks that server addresses are normalized or rejected and classed as local or public, that an
 * invite survives the trip through both its app link and its web link and is refused when any part
 * is off, and that QR codes of invite text decode back to the same text at the expected
 * error-correction level. Every invite here is built from the same fixed board id, invite id and
 * 64-byte secret. The secret's base64url form is also reused to write link fragments by hand.
 */
package la.sideka.naastenka

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Server addresses, invite links in both forms, and the QR codes that carry them. */
@RunWith(AppTestRunner::class)
class LinksTest {
    private val board = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val id = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
    /**
     * Bytes 0 to 63 give a secret that is the same on every run. Its length is the one parsing
     * accepts, since a 63-byte copy of it is rejected below.
     */
    private val secret = ByteArray(64) { it.toByte() }
    private val l = Crypto.b64u(secret)

    @Test fun serverAddresses() {
        // Normalizing trims surrounding whitespace and lower-cases the scheme and host, and it
        // keeps a port. Plain http passes here only for a private IPv4 address and localhost.
        assertEquals("https://board.example", Server.normalize("  HTTPS://Board.Example \n"))
        assertEquals("https://board.example:8443", Server.normalize("https://board.example:8443"))
        assertEquals("http://192.168.1.20:8080", Server.normalize("http://192.168.1.20:8080"))
        assertEquals("http://localhost", Server.normalize("http://LOCALHOST"))
        // Each of these is rejected: plain http to a public name, another scheme, any path, query,
        // fragment or user info, a missing scheme, a missing host, and free text.
        listOf(
            "http://board.example", "ftp://board.example", "https://board.example/api",
            "https://board.example?x=1", "https://board.example#top", "https://ema@board.example",
            "board.example", "https://", "not a url",
        ).forEach { assertNull(it, Server.normalize(it)) }

        // Local means loopback, 10/8, 172.16/12, 192.168/16, link-local 169.254, .local names,
        // IPv6 loopback, unique-local fd and link-local fe80.
        listOf(
            "localhost", "127.0.0.1", "10.1.2.3", "172.16.0.1", "172.31.255.255", "192.168.0.1",
            "169.254.1.1", "printer.local", "::1", "fd12:3456::1", "fe80::1",
        ).forEach { assertTrue(it, Server.isLocal(it)) }
        // These sit just outside the local ranges. 172.15 and 172.32 lie on either side of
        // 172.16/12, 192.169 is past 192.168, 256 is no octet, a three-part address is not IPv4,
        // and fec0 is outside fe80.
        listOf(
            "8.8.8.8", "172.15.0.1", "172.32.0.1", "192.169.0.1", "256.0.0.1", "10.0.0",
            "board.example", "2001:db8::1", "fec0::1",
        ).forEach { assertFalse(it, Server.isLocal(it)) }
    }

    @Test fun inviteLinks() {
        val invite = Invite(board, id, secret, "https://board.example")
        val app = Invite.appLink(invite)
        val web = Invite.webLink(invite)
        // Both forms carry the invite fields in the URL fragment. One uses the app's own scheme
        // and the other a fixed web page.
        assertTrue(app, app.startsWith("naastenka://join#"))
        assertTrue(web, web.startsWith("https://boards.example/b#"))
        assertEquals(invite, Invite.parse(app))
        // Parsing trims whitespace around the link.
        assertEquals(invite, Invite.parse(" $web\n"))
        assertEquals(Invite(board, id, secret), Invite.parse(Invite.appLink(Invite(board, id, secret))))
        // Keys in any case, ids in capitals, fields without '=', and a bare host with a port.
        assertEquals(
            Invite(board, id, secret, "https://board.example:8443"),
            Invite.fromFragment("B=${board.uppercase()}&i=$id&junk&l=$l&s=board.example%3A8443"),
        )

        // Each is refused: a web link on another host or path, the fields in the query instead of
        // the fragment, a board that is not a UUID, a missing secret, a 63-byte secret, and a
        // server given as plain http to a public name.
        listOf(
            "https://elsewhere.example/b#b=$board&i=$id&l=$l",
            "https://boards.example/x#b=$board&i=$id&l=$l",
            "naastenka://join?b=$board&i=$id&l=$l",
            "naastenka://join#b=not-a-uuid&i=$id&l=$l",
            "naastenka://join#b=$board&i=$id",
            "naastenka://join#b=$board&i=$id&l=${Crypto.b64u(secret.copyOf(63))}",
            "naastenka://join#b=$board&i=$id&l=$l&s=http%3A%2F%2Fboard.example",
        ).forEach { assertNull(it, Invite.parse(it)) }

        // An app link with k= and no l= counts as retired, even with leading whitespace. Adding k=
        // to a current link that has its l= secret does not count, and neither does the web form.
        assertTrue(Invite.isRetired(" naastenka://join#b=$board&i=$id&k=abc"))
        assertFalse(Invite.isRetired("$app&k=abc"))
        assertFalse(Invite.isRetired("https://boards.example/b#b=$board&i=$id&k=abc"))
    }

    @Test fun qrCodesDecodeBackToTheirText() {
        val short = Invite.appLink(Invite(board, id, secret))
        val long = Invite.appLink(Invite(board, id, secret, "http://192.168.1.20:8080"))
        // This pads each link with an "&x=" field, 3 characters long, up to exactly 213 or 271
        // bytes, the largest text each level holds.
        val fullM = short + "&x=" + "y".repeat(213 - short.length - 3)
        val fullL = long + "&x=" + "y".repeat(271 - long.length - 3)
        // Level M whenever the text fits in 213 bytes, L up to 271.
        for ((text, level) in listOf(short to "M", fullM to "M", long to "L", fullL to "L")) {
            val bitmap = QR.bitmap(text)!!
            // The bitmap side is a fixed 585 pixels whatever the length of the text.
            assertEquals(585, bitmap.width)
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            // ZXing's own reader decodes the bitmap's ARGB pixels, so the test does not depend on
            // how QR draws them.
            val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)))
            assertEquals(text, result.text)
            assertEquals(level, result.resultMetadata[ResultMetadataType.ERROR_CORRECTION_LEVEL])
        }
        // At 272 bytes, one past level L's limit, both calls return null rather than throwing.
        assertNull(QR.encode("y".repeat(272)))
        assertNull(QR.bitmap("y".repeat(272)))
    }
}
