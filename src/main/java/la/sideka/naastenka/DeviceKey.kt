package la.sideka.naastenka

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec

/**
 * A device identity kept in the Android Keystore, one p256 key per base URL.
 */
class DeviceKey private constructor(
    private val key: PrivateKey,
    override val publicKey: ByteArray,
) : DeviceSigner {
    /**
     * The digest must stay among those set with setDigests in generateSpec, or the Keystore
     * refuses to sign with this key.
     */
    override fun sign(message: ByteArray): ByteArray = Crypto.sign(key, "SHA256", message)

    companion object {
        const val ALG = "p256"
        private const val STORE = "AndroidKeyStore"
        // The same base always gives the same alias. Any byte difference in base, even a trailing
        // slash, selects a different key. Only the first 16 hex characters of the digest are kept.
        private fun alias(base: String) = "naastenka.device." + Crypto.hex(Crypto.sha256(base.toByteArray())).take(16)

        /** The device identity for a pod, generating it on first use. */
        fun forServer(base: String): DeviceKey {
            val ks = KeyStore.getInstance(STORE).apply { load(null) }
            val name = alias(base)
            // The key is read back from the store even right after it is generated, so both paths
            // return the stored entry.
            if (!ks.containsAlias(name)) generate(name)
            val entry = ks.getEntry(name, null) as KeyStore.PrivateKeyEntry
            // The public key comes from the entry's certificate, because the private key cannot be
            // exported.
            return DeviceKey(entry.privateKey, Crypto.spki(entry.certificate.publicKey))
        }

        /** Drop one pod's key; next setup makes a fresh one. Other pods are untouched. */
        fun forget(base: String) {
            KeyStore.getInstance(STORE).apply { load(null) }.deleteEntry(alias(base))
        }

        private fun generateSpec(name: String, strongBox: Boolean) = KeyGenParameterSpec.Builder(
            name,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setIsStrongBoxBacked(strongBox)
            .build()

        // prefer StrongBox, fall back to the regular Keystore when it is unavailable
        private fun generate(alias: String) {
            val g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE)
            // Any failure of the StrongBox attempt retries without StrongBox. A failure on the
            // second attempt propagates to the caller.
            try { g.initialize(generateSpec(alias, strongBox = true)); g.generateKeyPair() }
            catch (e: Exception) { g.initialize(generateSpec(alias, strongBox = false)); g.generateKeyPair() }
        }
    }
}
