/*
 * Checks Crypto, InviteSecret, BoardKeys and Records through their outputs: round trips, sizes,
 * and the cases that must fail. throws wraps each call so that any exception passes and a normal
 * return fails; Records.open and openSettings instead report a mismatch as null. Fixed ids for a
 * board, an invite and a device feed the bindings, and swapping one id for another shows that
 * sealed data opens only with the same ones.
 */
package la.sideka.naastenka

import java.security.KeyFactory
import java.security.spec.ECFieldFp
import java.security.spec.ECPublicKeySpec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Sealing and padding, public key checks, phrases, invite secrets and the records of a board. */
@RunWith(AppTestRunner::class)
class CryptoTest {
    private val board = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val invite = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
    private val device = "16fd2706-8baf-433b-82eb-8c7fada847da"

    /**
     * Each lambda runs on its own, so every one of them must throw; a normal return from any of
     * them fails the test.
     */
    private fun throws(vararg calls: () -> Any?) = calls.forEach { call -> assertThrows(Exception::class.java) { call() } }

    /** The SPKI of the curve's generator point: a fixed, valid public key. */
    private fun generator(curve: String) = Crypto.curve(curve).let {
        // Uses the curve's own generator as the point, so no key pair has to be made.
        Crypto.spki(KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(it.generator, it)))
    }

    @Test fun sealOpenAndPad() {
        val key = Crypto.bytes(32)
        val aad = "aad".toByteArray()
        val sealed = Crypto.seal("hello".toByteArray(), key, aad)
        // The expected size is the 5 plaintext bytes plus a fixed 28 bytes (12 + 16).
        assertEquals(12 + 5 + 16, sealed.size)
        assertEquals("hello", String(Crypto.open(sealed, key, aad)))
        assertFalse(sealed.contentEquals(Crypto.seal("hello".toByteArray(), key, aad)))
        val tampered = sealed.copyOf().also { it[14] = (it[14] + 1).toByte() }
        // Each case must throw: other associated data, another key, byte 14 changed, and a sealed
        // empty message, which fails to open rather than coming back empty.
        throws(
            { Crypto.open(sealed, key, "other".toByteArray()) },
            { Crypto.open(sealed, Crypto.bytes(32), aad) },
            { Crypto.open(tampered, key, aad) },
            { Crypto.open(Crypto.seal(ByteArray(0), key, aad), key, aad) },
        )

        // The padded size is the next multiple of 256 above the length: 0 and 255 give 256, while
        // 256 and 511 give 512.
        assertEquals(listOf(256, 256, 512, 512), listOf(0, 255, 256, 511).map { Crypto.pad(ByteArray(it) { 1 }).size })
        assertEquals("abc", String(Crypto.unpad(Crypto.pad("abc".toByteArray()))))
    }

    @Test fun publicKeysArePointsOnTheirCurve() {
        for ((p521, size) in listOf(false to 32, true to 66)) {
            val good = generator(if (p521) "secp521r1" else "secp256r1")
            // The point's leading byte sits just before its two coordinates at the end of the key;
            // for secp521r1, 158 - 2 × 66 - 1 = 25, so x starts at byte 26.
            val point = good.size - 2 * size - 1
            assertTrue(Crypto.isPublicKey(good, p521))
            // Each must be rejected: the last byte of y flipped, the point byte set to 2, header
            // byte 2 changed, one byte cut off, and an empty array.
            listOf(
                good.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() },
                good.copyOf().also { it[point] = 2 },
                good.copyOf().also { it[2] = (it[2] + 1).toByte() },
                good.copyOf(good.size - 1),
                ByteArray(0),
            ).forEach { assertFalse(Crypto.isPublicKey(it, p521)) }
            assertFalse(Crypto.isPublicKey(good, !p521))
        }
        // x + p still solves the equation mod p, but a coordinate must be reduced below p.
        val spec = Crypto.curve("secp521r1")
        val p = (spec.curve.field as ECFieldFp).p
        val good = generator("secp521r1")
        // x + p is left-padded with zeros to 66 bytes and spliced over bytes 26 to 91, where the
        // generator's x sits.
        val x = spec.generator.affineX.add(p).toByteArray().let { ByteArray(66 - it.size) + it }
        assertFalse(Crypto.isPublicKey(good.copyOfRange(0, 26) + x + good.copyOfRange(92, good.size), true))
    }

    @Test fun phraseReadsFourWordsFromThreeBytes() {
        assertEquals(64, Crypto.WORDS.toSet().size)
        // The expected words agree with splitting the first three bytes into four 6-bit indices
        // into the 64 words: 0x000041 gives 0, 0, 1, 1.
        assertEquals("amber-amber-anchor-anchor", Crypto.phrase(byteArrayOf(0, 0, 0x41)))
        assertEquals("anchor-apple-arrow-basil", Crypto.phrase(byteArrayOf(0x04, 0x20, 0xC4.toByte(), 0x55)))
        assertEquals("zephyr-zephyr-zephyr-zephyr", Crypto.phrase(byteArrayOf(-1, -1, -1)))
    }

    @Test fun inviteSecretSealsBoardKeysToOneDevice() {
        val secret = InviteSecret.create()
        val keys = BoardKeys.create().first
        val x = Crypto.newP521()
        val xPublic = Crypto.spki(x.public)
        val sealed = secret.seal(keys, xPublic, invite, device)
        val opened = secret.open(sealed, x.private, xPublic, invite, device)
        assertArrayEquals(keys.symk, opened.symk)
        assertArrayEquals(keys.scalar, opened.scalar)
        // Each must throw: another device id, the board id in place of the invite, another secret,
        // a changed last byte of the 158-byte key when sealing, and a 63-byte secret.
        throws(
            { secret.open(sealed, x.private, xPublic, invite, "26fd2706-8baf-433b-82eb-8c7fada847da") },
            { secret.open(sealed, x.private, xPublic, board, device) },
            { InviteSecret.create().open(sealed, x.private, xPublic, invite, device) },
            { secret.seal(keys, xPublic.copyOf().also { it[157] = (it[157] + 1).toByte() }, invite, device) },
            { InviteSecret(ByteArray(63)) },
        )

        // The phrase is keyed by the secret over the receiver's device key and x, so a swapped key shows.
        val fixed = InviteSecret(ByteArray(64) { it.toByte() })
        val dpk = generator("secp256r1")
        val fixedX = generator("secp521r1")
        val phrase = fixed.phrase(dpk, fixedX)
        // Fresh copies of the same bytes give the same phrase, so the phrase depends on content
        // alone.
        assertEquals(phrase, InviteSecret(ByteArray(64) { it.toByte() }).phrase(dpk.copyOf(), fixedX.copyOf()))
        assertNotEquals(phrase, fixed.phrase(ByteArray(91) { 2 }, fixedX))
        assertNotEquals(phrase, fixed.phrase(dpk, ByteArray(158) { 2 }))
        assertNotEquals(phrase, InviteSecret(ByteArray(64) { 9 }).phrase(dpk, fixedX))
    }

    @Test fun recordsOpenOnlyWhereTheyWereSealed() {
        val keys = BoardKeys(Crypto.bytes(64), Crypto.bytes(66))
        val note = NoteRecord("Ema", "Hello", 100, "n1")
        val slot = keys.slot("note", "Ema")
        val other = keys.slot("note", "Iva")
        val ct = Records.seal(note.json(), Records.aad(board, slot), keys)
        assertEquals(note, Records.open(slot, ct, board, keys))
        assertNull(Records.open(other, ct, board, keys))
        // Even when sealed properly under Iva's slot, Ema's note does not open there, so open also
        // checks the record against the slot it is read from.
        assertNull(Records.open(other, Records.seal(note.json(), Records.aad(board, other), keys), board, keys))
        assertNull(Records.open(slot, ct, invite, keys))
        assertNull(Records.open(slot, ct, board, BoardKeys(Crypto.bytes(64), keys.scalar)))
        val reaction = ReactionRecord("Ema", 5, listOf(ReactionEntry(Crypto.b64u(slot), "n1", "👍")))
        val reacts = keys.slot("react", "Ema")
        assertEquals(reaction, Records.open(reacts, Records.seal(reaction.json(), Records.aad(board, reacts), keys), board, keys))
        assertNull(Records.open(slot, Records.seal(reaction.json(), Records.aad(board, slot), keys), board, keys))

        // The app's settings records carry no kind (their keys are hidden and stay blank), so the kind
        // that openSettings asks for is added here.
        val settings = SettingsRecord("Flat 4", listOf("👍"), 42).json().put("k", "s")
        val opened = Records.openSettings(Records.seal(settings, Records.SETTINGS_AAD, keys), keys)!!
        assertEquals("Flat 4" to 42L, opened.name to opened.updatedAt)
        // Settings sealed with a record's associated data, with other keys, with kind n, or with
        // no fields at all come back null.
        assertNull(Records.openSettings(Records.seal(settings, Records.aad(board, slot), keys), keys))
        assertNull(Records.openSettings(Records.seal(settings, Records.SETTINGS_AAD, BoardKeys(Crypto.bytes(64), keys.scalar)), keys))
        assertNull(Records.openSettings(Records.seal(JSONObject(settings.toString()).put("k", "n"), Records.SETTINGS_AAD, keys), keys))
        assertNull(Records.openSettings(Records.seal(JSONObject().put("k", "s"), Records.SETTINGS_AAD, keys), keys))
    }
}
