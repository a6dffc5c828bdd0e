package la.sideka.naastenka

import android.content.Context

import androidx.compose.runtime.MutableState

/** Redeem an invite: remember a new server, stamp the invite with it, and report the pending join
 *  or the problem. */
suspend fun redeemJoin(
  known: Boolean,
  normalized: String?,
  context: Context,
  invite: Invite,
  author: MutableState<String>,
  joined: MutableState<PendingJoin?>,
  problem: MutableState<String?>,
  working: MutableState<Boolean>,
) {
  if (!known && normalized != null) Store.saveServers(context, Store.servers(context) + Server("", normalized))
  val stamped = invite.copy(server = normalized?.takeIf { it != Api.DEFAULT_BASE } ?: "")
  Repo.redeem(context, stamped, author.value.trim()).onSuccess {
    joined.value = it
    Live.tick++
  }.onFailure { problem.value = it.message ?: "Could not use the invite." }
  working.value = false
}
