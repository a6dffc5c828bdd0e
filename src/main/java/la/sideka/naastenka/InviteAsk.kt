package la.sideka.naastenka

/**
 * A pending ask to join [board] through [invite], from [receiverDevice].
 */
data class InviteAsk(
    val invite: String,
    val board: String,
    val phrase: String,
    val receiverDevice: String,
    val x: ByteArray,
)
