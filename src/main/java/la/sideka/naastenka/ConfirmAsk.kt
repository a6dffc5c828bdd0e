package la.sideka.naastenka

import android.content.Context

import androidx.compose.runtime.MutableState

/** Let the responder in: on success drop the ask and report it, otherwise show why it failed. */
suspend fun confirmAsk(
  context: Context,
  ask: InviteAsk,
  onDone: (Boolean) -> Unit,
  problem: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
  Repo.confirm(context, ask).onSuccess {
    Live.asks = Live.asks.filter { it.invite != ask.invite }
    onDone(true)
  }.onFailure { problem.value = it.message ?: "Could not let them in." }
  busy.value = false
}
