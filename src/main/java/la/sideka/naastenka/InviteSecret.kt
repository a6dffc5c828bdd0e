package la.sideka.naastenka

import java.security.KeyPair
import java.security.PrivateKey

/**
 * The secrets a join invite carries: a 64-byte root, with the invite's two roles derived from it:
 * the redeem key (plus its commitment) and the phrase key (keying the short confirmation phrase
 * the two people read to each other).
 */
class InviteSecret(val link: ByteArray) {
  init {
    require(link.size == SIZE) { "not an invite secret" }
  }

  private val prk: ByteArray = Crypto.extract("naastenka/v2/invite".toByteArray(Charsets.UTF_8), link)
  val redeem: ByteArray = Crypto.expand(prk, "redeem".toByteArray(Charsets.UTF_8), 32)
  val commit: ByteArray get() = Crypto.sha256(redeem)
  val phraseKey: ByteArray = Crypto.expand(prk, "phrase".toByteArray(Charsets.UTF_8), 64)

  /** The short confirmation phrase for one grant, keyed by the phrase key over the receiver's
   *  device key and [x]. */
  fun phrase(receiverDpk: ByteArray, x: ByteArray): String =
    Crypto.phrase(Crypto.hmacSha512(phraseKey, "naastenka/phrase/2".toByteArray(Charsets.UTF_8) + receiverDpk + x))

  /** Seal a shared board's keys to one device, bound to the invite and that device. */
  fun seal(
    keys: BoardKeys,
    x: ByteArray,
    invite: String,
    receiverDevice: String,
    ephemeral: KeyPair = Crypto.newP521(),
    nonce: ByteArray? = null,
  ): ByteArray {
    require(Crypto.isPublicKey(x, true)) { "The receiver's key is not a valid P-521 key." }
    val e = Crypto.spki(ephemeral.public)
    val key = key(Crypto.ecdh(ephemeral.private, x), e, x)
    return e + Crypto.seal(keys.symk + keys.scalar, key, aad(invite, receiverDevice), nonce)
  }

  /** Open a sealed grant for this device. */
  fun open(
    sealed: ByteArray,
    x: PrivateKey,
    xPublic: ByteArray,
    invite: String,
    receiverDevice: String,
  ): BoardKeys {
    require(sealed.size == 316) { "not a sealed invite" }
    // The first 158 bytes are the sender's ephemeral public key, the rest the sealed board keys.
    val e = sealed.copyOfRange(0, 158)
    require(Crypto.isPublicKey(e, true)) { "not a sealed invite" }
    val key = key(Crypto.ecdh(x, e), e, xPublic)
    val keys = Crypto.open(sealed.copyOfRange(158, sealed.size), key, aad(invite, receiverDevice))
    return BoardKeys(
      keys.copyOfRange(0, BoardKeys.SYMK),
      keys.copyOfRange(BoardKeys.SYMK, keys.size),
    )
  }

  private fun key(z: ByteArray, e: ByteArray, x: ByteArray): ByteArray =
    Crypto.hkdf(phraseKey, z, "naastenka/invite-seal/2".toByteArray(Charsets.UTF_8) + e + x, 32)

  companion object {
    const val SIZE = 64

    fun create() = InviteSecret(Crypto.bytes(SIZE))

    /** Changing this makes existing sealed invites unreadable. */
    fun aad(invite: String, receiverDevice: String) =
      "naastenka/invite/2:$invite:$receiverDevice".toByteArray(Charsets.UTF_8)
  }
}
