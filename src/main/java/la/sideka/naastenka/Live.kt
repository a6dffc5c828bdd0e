package la.sideka.naastenka

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Shared mutable app state, held in Compose state so the UI updates when it changes. */
object Live {
  /** Bumped so the lists reload. */
  var tick: Int by mutableIntStateOf(0)

  /** Invite asks waiting for an answer. */
  var asks: List<InviteAsk> by mutableStateOf(emptyList())

  /** What has a refresh in flight. */
  var refreshing: Set<String> by mutableStateOf(emptySet())

  /** A one-line message to show. Empty means nothing to say. */
  var toast: String by mutableStateOf("")
}
