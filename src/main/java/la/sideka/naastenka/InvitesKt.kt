/*
 * Renders two Compose pieces for invite screens: a card for one pending invite and a small section
 * label. The card builds its texts from the invite's expiry and an optional board config, and
 * passes the withdraw action back to the caller instead of changing any state itself.
 */
package la.sideka.naastenka

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

@Composable
fun OpenInviteCard(open: OpenInvite, config: BoardConfig?, onWithdraw: () -> Unit) {
    // Date reads expires as milliseconds since the epoch; one Date feeds both formatters below, so
    // the time and the day always describe the same instant.
    val date = Date(open.expires)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Moss.card)
            .padding(14.dp),
    ) {
        Text("Step 1 of 3 \u00b7 waiting for them to open the link", color = Moss.ink3, fontSize = 12.sp)
        // A null config falls back to the generic wording "Invite to a board".
        Text(
            "Invite to ${config?.title ?: "a board"}",
            color = Moss.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Short time style, then medium date style, both in the device's default locale and time
        // zone.
        Text(
            "Works until ${DateFormat.getTimeInstance(DateFormat.SHORT).format(date)} on " +
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(date),
            color = Moss.ink3,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Without a board there is no link to copy yet.
            CopyLinkButton(if (config != null) Repo.link(config, open) else null)
            // The card itself changes nothing on withdraw; the caller's callback does the work.
            OutlinedButton(onClick = onWithdraw) {
                Text("Withdraw")
            }
        }
    }
}

@Composable
fun Heading(text: String) {
    // Bottom padding keeps the label apart from the content that follows it.
    Text(
        text,
        modifier = Modifier.padding(bottom = 6.dp),
        color = Moss.ink3,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
