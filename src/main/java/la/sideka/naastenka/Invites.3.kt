/*
 * Runs a board's invite flow on one scrolling Compose screen. A launched effect, keyed on the
 * board id and a round counter, asks Repo.makeInvite for an invite and stores it in open. On each
 * recomposition the link, the QR bitmap and the matching ask in Live.asks are derived from that
 * invite. The three Step sections read the same state: step 1 is current until an ask arrives, and
 * step 2 until the host answers it. Approving sets done, which stops polling. Refusing clears the
 * invite and bumps round, so the effect runs again and makes a new one.
 */
package la.sideka.naastenka

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Invite someone to a board.
 *
 * Opens an invite, shows its link and QR code, and walks the host through three
 * steps: send the link, compare the four words, and let them in.
 */
@Composable
fun ShareScreen(board: BoardConfig, onBack: () -> Unit) {
    // The context is captured here because the effect and the onClick lambda are not composable
    // and cannot read LocalContext themselves.
    val context = LocalContext.current
    // This is null until makeInvite succeeds and again right after a refusal. While it is null,
    // the link, the picture and the ask are absent.
    var open by remember { mutableStateOf<OpenInvite?>(null) }
    // A blank value means there is no error to show. Only a failed makeInvite writes it, using the
    // exception message or the fallback text.
    var problem by remember { mutableStateOf("") }
    // Only approval writes this, and only to true. Once set, polling stops and all three steps
    // read as done.
    var done by remember { mutableStateOf(false) }
    // Bumped when the host turns an ask down, so that a fresh invite is made.
    var round by remember { mutableStateOf(0) }
    // The state is read once, so every derived value below sees the same invite in this
    // composition.
    val invite = open

    val link = invite?.let { Repo.link(board, it) }
    // 248 dp is converted to whole pixels for this screen. At density 2.0 that is 496 px, so the
    // code is drawn at its exact pixel size.
    val qrSize = with(LocalDensity.current) { 248.dp.roundToPx() }
    // The bitmap is rebuilt only when the link or the pixel size changes, not on every
    // recomposition.
    val picture = remember(link, qrSize) { link?.let { QR.bitmap(it, qrSize) } }
    // This is the first ask whose invite equals the open one's. Its presence is what moves the
    // flow from step 1 to step 2.
    val ask = Live.asks.firstOrNull { it.invite == invite?.invite }

    // Rerun whenever the round turns over, which opens a new invite.
    LaunchedEffect(board.id, round) {
        // A change of round cancels any makeInvite still running from the last round before this
        // starts again.
        Repo.makeInvite(context, board)
            .onSuccess { open = it }
            .onFailure { problem = it.message ?: "Could not open an invite." }
    }

    // Keep polling while an invite is open and nobody has been let in yet.
    PollWhile(active = invite != null && !done, invite = invite?.invite)

    Column(Modifier.fillMaxSize()) {
        AppBar("Invite to ${board.title}", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            Text(Store.server(context, board.base).title, color = Moss.ink3, fontSize = 12.sp)
            Spacer(Modifier.height(14.dp))
            if (problem.isNotBlank()) {
                Text(problem, color = Moss.accent, fontSize = 13.sp)
            }

            // ── Step 1: get the link to them ──────────────────────────────
            Step(1, "Send this link, or let them scan the code.",
                 state = step(done = ask != null || done, now = ask == null)) {
                if (picture != null) {
                    // With no scaling, no filtering and a size equal to the bitmap's own width in
                    // dp, each QR pixel maps to one screen pixel with no blurring.
                    Image(
                        picture.asImageBitmap(),
                        "QR code for an invite to this board",
                        Modifier.align(Alignment.CenterHorizontally)
                            .size(with(LocalDensity.current) { picture.width.toDp() })
                            .clip(RoundedCornerShape(18.dp)),
                        contentScale = ContentScale.None,
                        filterQuality = FilterQuality.None,
                    )
                    Spacer(Modifier.height(12.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CopyLinkButton(link, Modifier.weight(1f))
                    Button(
                        onClick = {
                            if (link != null) {
                                // A chooser lets the host pick any app that accepts plain text for
                                // sending the link.
                                context.startActivity(Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, link)
                                    }, "Send an invite",
                                ))
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = link != null,
                        colors = ButtonDefaults.buttonColors(containerColor = Moss.clay),
                    ) {
                        Icon(Icons.Filled.Share, null); Spacer(Modifier.width(6.dp)); Text("Share")
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text("Waiting for them to open the link…", color = Moss.ink3, fontSize = 12.sp)
            }

            Spacer(Modifier.height(8.dp))

            // ── Step 2: check the codes match ─────────────────────────────
            Step(2, "When they open it, you both see four words. Compare them "
                   + "— call, or say them in person.",
                 state = step(done = done, now = ask != null && !done)) {
                if (ask != null) {
                    // AskCard reports the host's choice as a boolean: true approves, false
                    // refuses.
                    AskCard(ask, board.title) { approve ->
                        if (approve) {
                            done = true
                        } else {
                            // Turn this one away; the next round opens a fresh invite.
                            open = null
                            // Since round is a key of the LaunchedEffect above, this increment
                            // reruns makeInvite.
                            round++
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // ── Step 3: let them in ───────────────────────────────────────
            Step(3, "If the words match, let them in.", state = step(done, false))

            if (done) {
                Spacer(Modifier.height(14.dp))
                Text("They are in. The board shows up on their device within a minute.",
                     color = Moss.ink, fontSize = 14.sp)
                Spacer(Modifier.height(10.dp))
                // This button only calls onBack, which leaves this screen.
                Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = Moss.clay)) {
                    Text("Invite someone else")
                }
            }

            Spacer(Modifier.height(16.dp))
            Text("This link works once, for a day, and holds no key. Each phone is invited "
               + "on its own.", color = Moss.ink3, fontSize = 12.sp)
            Spacer(Modifier.height(24.dp))
        }
    }
}
