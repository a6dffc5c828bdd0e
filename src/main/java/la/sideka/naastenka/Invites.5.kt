/*
 * Provides the Compose UI for picking the name shown on a board, plus two helpers that run sendAsk
 * in a coroutine. NameField shows the text field and up to four earlier names as tappable chips,
 * and each chip replaces the field's value through onChange. NameDialog keeps its own name state,
 * pre-filled from Names.used, and saves it with Names.set before dismissing. The launch helpers
 * pass sendAsk's String result to onSent; launchAskAndClear also sets busy and empties text before
 * it launches.
 */
package la.sideka.naastenka

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts sending an invite ask in the card's scope.
private fun launchAsk(scope: CoroutineScope, context: Context, ask: InviteAsk, onSent: (String) -> Unit) {
    // Nothing is marked busy here, so callers can start several sends at once; onSent runs only
    // after sendAsk has returned.
    scope.launch {
        val sent = sendAsk(context, ask)
        onSent(sent)
    }
}

// Marks the card busy, clears its text and starts sending an invite ask.
private fun launchAskAndClear(scope: CoroutineScope, busy: MutableState<Boolean>, text: MutableState<String>, context: Context, ask: InviteAsk, onSent: (String) -> Unit) {
    // Both states are set before the coroutine starts, so the UI shows the busy, empty card at
    // once; the ask already holds what it sends.
    busy.value = true
    text.value = ""
    scope.launch {
        val sent = sendAsk(context, ask)
        onSent(sent)
        // Busy is cleared only after onSent has run.
        busy.value = false
    }
}

/** A name field with the names this device has already used as one-tap suggestions. */
@Composable
fun NameField(name: String, onChange: (String) -> Unit, label: Boolean = true) {
  val context = LocalContext.current
  // remember has no keys, so the list is read once while this field stays in composition; names
  // saved later show only after it re-enters.
  val used = remember { Names.used(context) }
  Column {
    Field(if (label) "Your name on this board" else "Your name", name, onChange, "Your name")
    // Removes the current trimmed name and keeps at most four: used [Ana, Bo, Cy, Di, Ed] with
    // name " Bo " gives [Ana, Cy, Di, Ed].
    val others = used.filterNot { it == name.trim() }.take(4)
    if (others.isNotEmpty()) {
      Spacer(Modifier.height(6.dp))
      Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text("Names you use:", color = Moss.ink3, fontSize = 11.sp)
        // This loop variable hides the outer list; a tap passes the chip's text unchanged to
        // onChange.
        for (used in others) {
          Text(
            text = used,
            modifier = Modifier
              .clip(RoundedCornerShape(50))
              .background(Color.White.copy(alpha = 0.09f))
              .clickable { onChange(used) }
              .padding(horizontal = 9.dp, vertical = 3.dp),
            color = Moss.ink,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
          )
        }
      }
    }
    Spacer(Modifier.height(4.dp))
    Text(
      "This is what the others see next to your notes. You can change it later.",
      color = Moss.ink3,
      fontSize = 12.sp,
    )
  }
}

/**
 * Asks what the others should call you on a board. Pre-filled with a name you have used before
 * when there is one.
 */
@Composable
fun NameDialog(board: BoardConfig, onDismiss: () -> Unit) {
  val context = LocalContext.current
  // The initial value is taken once; with no earlier names it is empty, so the confirm button
  // starts disabled.
  val name = remember { mutableStateOf(Names.used(context).firstOrNull() ?: "") }
  // Confirm saves name.value untrimmed and is enabled only when the trimmed text is non-empty, so
  // "  " cannot be saved; Cancel and outside taps call onDismiss without saving.
  AlertDialog(
    onDismissRequest = onDismiss,
    containerColor = Moss.paper,
    title = {
      Text("What should the others on ${board.name} call you?", color = Moss.ink, fontWeight = FontWeight.Bold)
    },
    text = {
      Column {
        Text(
          "Any name works. People on this board see it next to what you post.",
          color = Moss.ink2,
          fontSize = 13.sp,
        )
        Spacer(Modifier.height(10.dp))
        Field("Your name on this board", name.value, { name.value = it }, "Your name")
      }
    },
    confirmButton = {
      TextButton(
        enabled = name.value.trim().isNotEmpty(),
        onClick = {
          Names.set(context, board, name.value)
          onDismiss()
        },
      ) { Text("Fine, continue", color = Moss.ink) }
    },
    dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = Moss.ink2) } },
  )
}
