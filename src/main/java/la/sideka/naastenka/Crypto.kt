/*
 * Gathers the cryptographic helpers the program needs: URL-safe base64 and hex, random bytes,
 * SHA-256, an HMAC-SHA512 extract-and-expand key derivation, ChaCha20-Poly1305 sealing whose
 * output carries its own nonce, block zero-padding, and P-256/P-521 ECDSA and ECDH. Public keys
 * travel as fixed-layout DER bytes: a per-curve prefix, a 0x04 marker, then X and Y each padded to
 * the field size; spki writes that layout, isPublicKey checks it, and publicKey parses it for
 * verify and ecdh. The only shared state is one SecureRandom and two lazily built curve specs. A
 * display-name filter and a word phrase built from three bytes round it out.
 */
package la.sideka.naastenka

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPrivateKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypto {
  private val ENCODER = Base64.getUrlEncoder().withoutPadding()
  private val DECODER = Base64.getUrlDecoder()
  val random = SecureRandom()

  fun b64u(data: ByteArray): String = ENCODER.encodeToString(data)
  /**
   * Malformed text yields null instead of an exception; the decoder accepts the unpadded form that
   * b64u produces.
   */
  fun unb64u(text: String): ByteArray? = try { DECODER.decode(text) } catch (e: IllegalArgumentException) { null }
  fun bytes(count: Int): ByteArray = ByteArray(count).also(random::nextBytes)
  fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
  fun hex(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }

  fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray = Mac.getInstance("HmacSHA512").apply {
    init(SecretKeySpec(key, "HmacSHA512"))
  }.doFinal(data)

  fun extract(salt: ByteArray, ikm: ByteArray): ByteArray = hmacSha512(salt, ikm)

  /**
   * Each round MACs the previous block, info and a one-byte counter starting at 1, and keeps at
   * most 64 bytes; for length 100, round one fills 64 bytes and round two supplies the last 36.
   */
  fun expand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
    val mac = Mac.getInstance("HmacSHA512")
    mac.init(SecretKeySpec(prk, "HmacSHA512"))
    val output = ByteArray(length)
    var previous = ByteArray(0)
    var offset = 0
    var counter = 1
    while (offset < length) {
      mac.reset()
      mac.update(previous); mac.update(info); mac.update(counter.toByte())
      previous = mac.doFinal()
      val count = minOf(previous.size, length - offset)
      previous.copyInto(output, offset, 0, count)
      offset += count
      counter++
    }
    return output
  }

  fun hkdf(salt: ByteArray, ikm: ByteArray, info: ByteArray, length: Int): ByteArray =
    expand(extract(salt, ikm), info, length)

  /**
   * Output is nonce, ciphertext, then the 16-byte tag, so a 10-byte plaintext yields 38 bytes; a
   * caller-supplied nonce must not repeat under the same key.
   */
  fun seal(plaintext: ByteArray, key: ByteArray, aad: ByteArray, nonce: ByteArray? = null): ByteArray {
    val iv = nonce ?: bytes(NONCE)
    val cipher = Cipher.getInstance("ChaCha20-Poly1305")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(iv))
    cipher.updateAAD(aad)
    return iv + cipher.doFinal(plaintext)
  }

  /**
   * The nonce is read back from the first 12 bytes; a wrong key, altered data or mismatched aad
   * makes doFinal throw instead of returning.
   */
  fun open(sealed: ByteArray, key: ByteArray, aad: ByteArray): ByteArray {
    require(sealed.size > NONCE + TAG) { "too short to be sealed" }
    val cipher = Cipher.getInstance("ChaCha20-Poly1305")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(sealed.copyOfRange(0, NONCE)))
    cipher.updateAAD(aad)
    return cipher.doFinal(sealed, NONCE, sealed.size - NONCE)
  }

  // Zero-pads up to the next multiple of PADDING_BLOCK; a block-aligned input
  // still gains a full block of padding.
  fun pad(data: ByteArray): ByteArray =
    data.copyOf(((data.size / PADDING_BLOCK) + 1) * PADDING_BLOCK)

  /**
   * Removes every trailing zero byte, so an all-zero input comes back empty.
   */
  fun unpad(data: ByteArray): ByteArray {
    var end = data.size
    while (end > 0 && data[end - 1] == 0.toByte()) end--
    return data.copyOfRange(0, end)
  }

  /**
   * Lazy, so the provider's curve lookup runs only on first use.
   */
  private val p256Spec by lazy { curve("secp256r1") }
  private val p521Spec by lazy { curve("secp521r1") }

  // DER SubjectPublicKeyInfo prefixes, up to the start of the uncompressed point.
  private val SPKI = mapOf(
    256 to unhex("3059301306072a8648ce3d020106082a8648ce3d030107034200"),
    521 to unhex("30819b301006072a8648ce3d020106052b8104002303818600"),
  )

  fun curve(name: String): ECParameterSpec =
    AlgorithmParameters.getInstance("EC")
      .apply { init(ECGenParameterSpec(name)) }
      .getParameterSpec(ECParameterSpec::class.java)

  fun spki(key: PublicKey): ByteArray {
    val public = key as ECPublicKey
    // Field size in bytes: 256 bits gives 32, 521 bits gives 66, and any size other than 32
    // selects the P-521 prefix.
    val size = (public.params.curve.field.fieldSize + 7) / 8
    return SPKI.getValue(if (size == 32) 256 else 521) + byteArrayOf(4) +
      fixed(public.w.affineX, size) + fixed(public.w.affineY, size)
  }

  fun publicKey(spki: ByteArray): PublicKey =
    KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))

  /**
   * Accepts only the exact length, prefix and 0x04 marker, coordinates below p, and a point
   * satisfying y² = x³ + ax + b mod p; for P-256 the input must be the header plus 65 bytes.
   */
  fun isPublicKey(spki: ByteArray, p521: Boolean): Boolean {
    val header = SPKI.getValue(if (p521) 521 else 256)
    val size = if (p521) 66 else 32
    if (spki.size != header.size + 1 + size * 2 || !spki.copyOf(header.size).contentEquals(header)) return false
    if (spki[header.size] != 4.toByte()) return false

    val spec = if (p521) p521Spec else p256Spec
    val field = spec.curve.field as ECFieldFp
    val p = field.p
    val x = BigInteger(1, spki.copyOfRange(header.size + 1, header.size + 1 + size))
    val y = BigInteger(1, spki.copyOfRange(header.size + 1 + size, spki.size))

    if (x >= p || y >= p) return false

    val right = x.pow(3).add(spec.curve.a.multiply(x)).add(spec.curve.b).mod(p)

    return y.pow(2).mod(p) == right
  }

  /**
   * The scalar is read as an unsigned big-endian number; its range is left to the key factory.
   */
  fun p521Private(scalar: ByteArray): PrivateKey =
    KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(BigInteger(1, scalar), p521Spec))

  fun p256Private(scalar: ByteArray): PrivateKey = // bytes → ECPrivateKey
    KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(BigInteger(1, scalar), p256Spec))

  fun newP521(): KeyPair = KeyPairGenerator.getInstance("EC")
    .apply { initialize(ECGenParameterSpec("secp521r1"), random) }.generateKeyPair()

  /**
   * The default width of 66 matches P-521; P-256 callers pass 32.
   */
  fun scalar(key: PrivateKey, size: Int = 66): ByteArray =
    fixed((key as ECPrivateKey).s, size)

  /**
   * hash is a JCA digest prefix such as "SHA256", forming "SHA256withECDSA".
   */
  fun sign(key: PrivateKey, hash: String, message: ByteArray): ByteArray =
    Signature.getInstance("${hash}withECDSA").run {
      initSign(key); update(message); sign()
    }

  fun verify(spki: ByteArray, hash: String, message: ByteArray, signature: ByteArray): Boolean =
    Signature.getInstance("${hash}withECDSA").run {
      initVerify(publicKey(spki)); update(message); verify(signature)
    }

  /**
   * theirs is SPKI bytes; the result is the raw shared secret from the agreement.
   */
  fun ecdh(mine: PrivateKey, theirs: ByteArray): ByteArray =
    KeyAgreement.getInstance("ECDH").run {
      init(mine); doPhase(publicKey(theirs), true); generateSecret()
    }

  /**
   * toByteArray may prepend a sign byte, giving 33 bytes for a 32-byte value whose top bit is set;
   * the extra high byte is dropped, and short values gain leading zeros.
   */
  private fun fixed(value: BigInteger, size: Int): ByteArray {
    val raw = value.toByteArray()
    return when {
      raw.size == size -> raw
      raw.size > size -> raw.copyOfRange(raw.size - size, raw.size)
      else -> ByteArray(size - raw.size) + raw
    }
  }

  /**
   * Expects an even number of hex digits; a trailing odd digit is ignored and non-hex characters
   * throw.
   */
  fun unhex(text: String): ByteArray =
    ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

  /**
   * Returns the trimmed name, or null when it is empty, holds a control character or DEL, or
   * exceeds 64 UTF-8 bytes.
   */
  fun cleanName(name: String): String? {
    val trimmed = name.trim()
    if (trimmed.isEmpty() || trimmed.any { it.code < 0x20 || it.code == 0x7f }) return null
    if (trimmed.toByteArray().size > MAX_NAME_BYTES) return null
    return trimmed
  }

  /**
   * The first three bytes form a 24-bit value split into four 6-bit word indexes; bytes 00 00 41
   * give 65, hence amber-amber-anchor-anchor. Fewer than three bytes throws.
   */
  fun phrase(bytes: ByteArray): String {
    val value = ((bytes[0].toInt() and 255) shl 16) or
      ((bytes[1].toInt() and 255) shl 8) or
      (bytes[2].toInt() and 255)
    return intArrayOf(18, 12, 6, 0).joinToString("-") { shift ->
      WORDS[(value shr shift) and 63]
    }
  }

  const val MAX_NAME_BYTES = 64
  const val PADDING_BLOCK = 256
  private const val NONCE = 12
  private const val TAG = 16

  /**
   * Exactly 64 entries, one for each 6-bit index.
   */
  val WORDS = listOf("amber", "anchor", "apple", "arrow", "basil", "beacon", "birch", "bison",
    "cable", "cedar", "chalk", "cobalt", "comet", "coral", "cotton", "crane",
    "delta", "denim", "domino", "ember", "fable", "falcon", "fern", "flint",
    "forge", "garnet", "glacier", "harbor", "heron", "indigo", "ivory", "jasper",
    "kite", "lantern", "linen", "lotus", "maple", "marble", "meadow", "mint",
    "nickel", "nomad", "oak", "onyx", "otter", "pebble", "pepper", "pine",
    "quartz", "quill", "raven", "ribbon", "saffron", "sage", "slate", "summit",
    "tandem", "thistle", "timber", "umber", "vault", "velvet", "walnut", "zephyr")
}
