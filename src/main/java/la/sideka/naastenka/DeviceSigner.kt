package la.sideka.naastenka

/**
 * Signs device requests and supplies the public key that goes with the signatures.
 */
interface DeviceSigner {
    val publicKey: ByteArray
    /**
     * Signatures must verify against publicKey.
     */
    fun sign(message: ByteArray): ByteArray
}
