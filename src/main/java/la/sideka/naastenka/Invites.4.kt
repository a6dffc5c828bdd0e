/*
 * Shows one pending invite request as a card, with two buttons that both load the area access and
 * invite identity from Keyring and pass them, along with the ask's fingerprint and answer, to
 * Transport.acceptInviteAnswer. Success in either path calls onDone(true). The outlined button
 * reports any failure in a toast. The main button tracks a busy flag while the call runs, and
 * turns "not found" errors into an inline note instead of a toast.
 */
package la.sideka.naastenka

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The pending question for one device: the host lets the guest in only if the words shown
 *  here match the ones on the guest's screen. */
@Composable
fun AskCard(ask: InviteAsk, title: String, onDone: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set inside the launched coroutine and cleared after either result, so the main button is
    // disabled and shows its pending label while the call is in flight.
    var busy by remember { mutableStateOf(false) }
    // Stays empty until a "not found" error arrives, and nothing here clears it, so once shown it
    // remains for the life of this composition.
    var note by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Moss.card).padding(14.dp),
    ) {
        Text("Somebody opened your invite to $title", color = Moss.ink, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Words(ask.phrase)
        Text("Let them in only if these are the words on their screen.",
            color = Moss.ink3, fontSize = 12.sp)
        if (note.isNotBlank()) {
            Text(note, color = Moss.accent, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // If either Keyring lookup returns null, the click does nothing and gives no feedback;
            // the result is handled with fold, so the error's message goes straight into a long
            // toast.
            OutlinedButton(onClick = {
                val access = Keyring.loadAreaAccess(ask.area) ?: return@OutlinedButton
                Keyring.loadInviteIdentity()?.let { iv ->
                    scope.launch {
                        Transport.acceptInviteAnswer(
                            ctx, ask.fingerprint, iv.publicKey, ask.answer, access.areaKey,
                        ).fold({ onDone(true) }, { Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show() })
                    }
                }
            }) { Text("Enter directly") }
            Button(
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = Moss.clay),
                onClick = {
                    val access = Keyring.loadAreaAccess(ask.area)
                    val identity = Keyring.loadInviteIdentity()
                    if (access == null || identity == null) return@Button
                    scope.launch {
                        busy = true
                        when (val r = Transport.acceptInviteAnswer(
                            ctx, ask.fingerprint, identity.publicKey, ask.answer, access.areaKey,
                        )) {
                            is UResult.Ok -> onDone(true)
                            is UResult.Err -> if (r.error.contains("not found")) {
                                note = "They opened a newer invite than this one. Close this and ask again."
                            } else {
                                Toast.makeText(ctx, r.error, Toast.LENGTH_LONG).show()
                            }
                        }
                        // Reached after both success and failure branches, so the button is
                        // re-enabled even after onDone(true) has already run.
                        busy = false
                    }
                },
            ) { Text(if (busy) "Letting in…" else "Words match — let in") }
        }
    }
}
