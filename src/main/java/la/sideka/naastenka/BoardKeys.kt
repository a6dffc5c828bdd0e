package la.sideka.naastenka

/**
 * A board's keys: the 64-byte [symk] that the message and slot keys are derived from, and the
 * board's P-521 private [scalar] (66 bytes) that signs its requests.
 */
class BoardKeys(val symk: ByteArray, val scalar: ByteArray) {

    private val prk: ByteArray = Crypto.extract("naastenka/v2/board".toByteArray(Charsets.UTF_8), symk)

    /** The 32-byte ChaCha20 key every record on the board is sealed with. */
    val message: ByteArray = Crypto.expand(prk, "message".toByteArray(Charsets.UTF_8), 32)

    /** The 32-byte slot address of one [kind] of record by one [name]; the same for the same pair. */
    fun slot(kind: String, name: String): ByteArray =
        Crypto.expand(prk, "slot/$kind/$name".toByteArray(Charsets.UTF_8), 32)

    /** The board signature: ECDSA with the board's P-521 key, checked by the server against `board_pk`. */
    fun sign(bytes: ByteArray): ByteArray = Crypto.sign(Crypto.p521Private(scalar), "SHA512", bytes)

    companion object {
        const val SYMK = 64
        const val SCALAR = 66

        /** The keys stored as base64url, or null when either does not decode or has the wrong size. */
        fun of(symkB64u: String, scalarB64u: String): BoardKeys? {
            val symk = Crypto.unb64u(symkB64u)?.takeIf { it.size == SYMK } ?: return null
            val scalar = Crypto.unb64u(scalarB64u)?.takeIf { it.size == SCALAR } ?: return null
            return BoardKeys(symk, scalar)
        }

        /** Fresh keys for a new board, with the board key's public half as SPKI. */
        fun create(): Pair<BoardKeys, ByteArray> {
            val pair = Crypto.newP521()
            return BoardKeys(Crypto.bytes(SYMK), Crypto.scalar(pair.private)) to Crypto.spki(pair.public)
        }
    }
}
