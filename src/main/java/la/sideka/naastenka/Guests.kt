package la.sideka.naastenka

/** A guest let onto a board, as Invites.kt names them. */
data class BlessedGuest(
    val displayName: String?,
    val inviteName: String?,
    val leftOn: String?,
    val pendingLeftOn: String?,
)

/** An invite this phone sent. */
data class InvitedByYou(val aliasName: String?, val inviteAlias: String?, val uri: String)

/** A guest whose stay ends at [endsAt], in epoch seconds. */
data class ScheduledGuest(val endsAt: Long)
