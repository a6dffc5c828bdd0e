/*
 * Copies a nullable link to the clipboard and briefly swaps the button label to a confirmation.
 */
package la.sideka.naastenka

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.delay

/** "Copy link" button; disabled when there is no link. */
@Composable
fun CopyLinkButton(link: String?, modifier: Modifier = Modifier) {
    val cb = LocalClipboardManager.current
    // Remembered so it survives recomposition; setting it true restarts the effect below, while a
    // second click within 1400 ms leaves it unchanged and does not extend the label.
    var copied by remember { mutableStateOf(false) }
    // Show the "copied" label briefly, then switch back.
    LaunchedEffect(copied) { if (copied) { delay(1400); copied = false } }
    // Without a link the button is disabled and the click does nothing.
    OutlinedButton(
        onClick = { link?.let { cb.setText(AnnotatedString(it)); copied = true } },
        modifier = modifier, enabled = link != null,
    ) {
        Text(if (copied) "✓ Copied" else "Copy link", color = Moss.ink)
    }
}
