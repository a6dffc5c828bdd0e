/*
 * Formats guest and invite data for display and draws parts of a numbered step flow in Compose.
 * The extension helpers pick fallback names and build countdown text. Step draws one card whose
 * look comes from the StepState that step() chooses. Words shows a code, and PollWhile keeps
 * refreshing Live from Repo while it is active. The invite screens live here too: the open invite
 * card, ShareScreen (link, QR code and the host's three steps), AskCard, the name field and
 * dialog, JoinSheet with the guest's four steps, and the card of a pending join.
 */
package la.sideka.naastenka

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sets the gap between check-ins in PollWhile, and the first check-in also waits this long.
 */
private const val POLL_MS = 4000L

/**
 * Tries displayName, then inviteName, then a fixed phrase, so the result is never null.
 */
fun BlessedGuest.nameShown(): String = displayName ?: inviteName ?: "a neighbour"

fun BlessedGuest.youAre(): String = inviteName ?: "a neighbour"

/**
 * Prefers leftOn over pendingLeftOn, and is null only when both are null.
 */
val BlessedGuest.leftOnShown: String?
    get() = leftOn ?: pendingLeftOn

val InvitedByYou.nameShown: String
    get() = aliasName ?: inviteAlias ?: uri

fun ScheduledGuest.countdown(): String {
    // endsAt is compared in seconds, and a deadline that has passed is clamped to zero.
    val secs = (endsAt - System.currentTimeMillis() / 1000).coerceAtLeast(0)
    val mins = secs / 60
    // For example, 3725 s gives 62 mins, which shows as "leaves in 1h 02m", while 59 mins shows as
    // "leaves in 59m".
    return if (mins >= 60) {
        "leaves in %dh %02dm".format(mins / 60, mins % 60)
    } else {
        "leaves in %dm".format(mins)
    }
}

/** One numbered step card; only the current step shows its [body]. */
@Composable
private fun Step(
    n: Int,
    title: String,
    state: StepState,
    total: Int = 3,
    body: @Composable ColumnScope.() -> Unit = {},
) {
    // The NOW step gets the card background and the accent label, and LATER steps drop to 45%
    // opacity.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (state == StepState.NOW) Moss.card else Color.Transparent)
            .padding(14.dp)
            .alpha(if (state == StepState.LATER) 0.45f else 1f)
    ) {
        Text(
            "STEP $n OF $total" + (if (state == StepState.DONE) "  \u2713" else ""),
            color = if (state == StepState.NOW) Moss.accent else Moss.ink3,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            title,
            color = Moss.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (state == StepState.NOW) {
            Spacer(Modifier.height(8.dp))
            body()
        }
    }
}

/**
 * done is checked first, so a finished step never shows its body even when now is also true.
 */
private fun step(done: Boolean, now: Boolean): StepState = when {
    done -> StepState.DONE
    now -> StepState.NOW
    else -> StepState.LATER
}

/** Shows a hyphenated word code with spaces, in monospace. */
@Composable
private fun Words(s: String) = Text(
    s.replace('-', ' '),
    color = Moss.ink,
    fontSize = 22.sp,
    fontFamily = FontFamily.Monospace,
)

/** While [active], checks in with the repo once per [POLL_MS] and publishes
 *  the result to [Live]; stops when the effect leaves the composition. */
@Composable
private fun PollWhile(active: Boolean, every: Any?) {
    val ctx = LocalContext.current
    // Keying on active and every restarts the loop, and its delay, whenever either value changes.
    // When active is false the loop never runs.
    LaunchedEffect(active, every) {
        while (active) {
            delay(POLL_MS)
            Live.asks = Repo.checkIn(ctx)
            // The counter changes on every check-in, even when asks is the same as before.
            Live.tick++
        }
    }
}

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
    PollWhile(active = invite != null && !done, every = invite?.invite)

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

/** The pending question for one device: the host lets the guest in only if the words shown
 *  here match the ones on the guest's screen. */
@Composable
fun AskCard(ask: InviteAsk, title: String, onDone: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set when "let in" is tapped and cleared by confirmAsk after either result, so the main
    // button is disabled and shows its pending label while the call is in flight.
    val busy = remember { mutableStateOf(false) }
    // Why letting them in failed, shown on the card until the next try.
    val problem = remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Moss.card).padding(14.dp),
    ) {
        Text("Somebody opened your invite to $title", color = Moss.ink, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Words(ask.phrase)
        Text("Let them in only if these are the words on their screen.",
            color = Moss.ink3, fontSize = 12.sp)
        problem.value?.let { Text(it, color = Moss.accent, fontSize = 12.sp) }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Turning them away withdraws the invite on the server and drops the ask.
            OutlinedButton(onClick = { scope.launch { declineAsk(ctx, ask, onDone) } }, content = notThemLabel)
            Button(
                enabled = !busy.value,
                colors = ButtonDefaults.buttonColors(containerColor = Moss.clay),
                onClick = {
                    busy.value = true
                    problem.value = null
                    scope.launch { confirmAsk(ctx, ask, onDone, problem, busy) }
                },
            ) { Text(if (busy.value) "Letting in…" else "Words match — let in") }
        }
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

@Composable
fun NameDialog(config: BoardConfig, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val name = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val ok = Crypto.cleanName(name.value) != null
            val save = remember(context, config, onDismiss) {
                {
                    // A name that cleanName rejects saves nothing, but the dialog still closes
                    // below.
                    Crypto.cleanName(name.value)?.let {
                        // Re-reads the stored board and falls back to config, so fields stored
                        // since config was captured are kept and only yourName changes.
                        Store.upsert(
                            context,
                            (Store.board(context, config.id) ?: config).copy(author = it),
                        )
                        Live.tick++
                    }
                    onDismiss()
                }
            }
            TextButton(save, enabled = ok) { Text("Save") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text("Pick your name on ${config.title}", color = Moss.ink) },
        text = {
            NameField(name.value, { name.value = it }, false)
        },
        containerColor = Moss.paper,
    )
}

@Composable
fun JoinSheet(invite: Invite, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A blank server in the invite falls back to this fixed URL before normalizing.
    val url = invite.server.ifBlank { Api.DEFAULT_BASE }
    // null when the server isn't one the app accepts.
    val server = Server.normalize(url)
    val known = Store.servers(context).any { it.url == server }
    // Locks the join button while a join is being sent.
    val working = remember { mutableStateOf(false) }
    // Why the join can't go ahead, if it can't; redeemJoin writes its refusal to problem.
    val problem = remember { mutableStateOf<String?>(null) }
    val failure = remember {
        mutableStateOf(
            if (server == null) "This invite names a server this app won't talk to: $url"
            else ""
        )
    }
    val pending = remember { mutableStateOf<PendingJoin?>(null) }
    val fresh = remember { mutableStateOf(false) }
    // Prefills with the first previously used name, or an empty field when there is none.
    val name = remember { mutableStateOf(Names.used(context).firstOrNull().orEmpty()) }
    val ok = Crypto.cleanName(name.value) != null
    // Keep polling while a join is out and its board hasn't shown up yet.
    PollWhile(pending.value != null && !fresh.value, pending.value?.invite)

    // On each tick: the join is done once its board is stored, or the
    // server's refusal is shown.
    LaunchedEffect(
        Live.tick,
        pending.value,
    ) {
        // No receipt for this invite counts as done only once a board whose boardId equals
        // invite.board is stored. A receipt with a non-blank problem shows that text as the
        // failure.
        pending.value?.let { p ->
            val receipt = Store.joins(context).firstOrNull { it.invite == p.invite }
            when {
                receipt == null -> if (Store.boards(context).any { it.boardId == invite.board }) fresh.value = true
                receipt.problem.isNotBlank() -> {
                    failure.value = receipt.problem
                }
            }
        }
    }

    AlertDialog(
        onDismiss,
        title = { Text("Join a board", color = Moss.ink) },
        text = {
            // The steps of the join, with the four words once the join is pending.
            JoinSheetContent(context, server, url, ok && server != null && !working.value, pending, name, known, fresh, invite, failure)
        },
        confirmButton = {
            TextButton(
                {
                    // Once the board has arrived, the same button reads Open and just closes the
                    // sheet.
                    if (fresh.value) {
                        onDismiss()
                    } else if (server != null) {
                        // Set before the coroutine and cleared by redeemJoin once the server has
                        // answered, so the button stays disabled while joining.
                        working.value = true
                        failure.value = ""
                        problem.value = null
                        scope.launch {
                            // An unknown server is saved by redeemJoin, so later invites to it
                            // count as known.
                            redeemJoin(known, server, context, invite, name, pending, problem, working)
                            problem.value?.let { failure.value = it }
                        }
                    }
                },
                enabled = fresh.value || (ok && server != null && pending.value == null && !working.value),
            ) { Text(if (fresh.value) "Open" else "Join") }
        },
        dismissButton = {
            TextButton({ if (pending.value == null) onDismiss() else {
                // Retry clears the pending join, which stops PollWhile and re-enables Join. The
                // old failure text stays until the next Join clears it.
                pending.value = null
            } }) {
                Text(if (pending.value == null) "Cancel" else "Retry")
            }
        },
        containerColor = Moss.paper,
    )
}

/**
 * Content of the join sheet: the server the board lives on, the four join steps, and the
 * latest status line when there is one.
 */
@Composable
private fun JoinSheetContent(context: Context, server: String?, url: String, canJoin: Boolean, pendingJoin: MutableState<PendingJoin?>, name: MutableState<String>, knownServer: Boolean, joined: MutableState<Boolean>, invite: Invite, status: MutableState<String>) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The server title comes from server, falling back to url when server is null.
        Text(text = "on ${Store.server(context, server ?: url).title}", color = Moss.ink3, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))

        // The two flags here are opposites, so exactly one holds: a null pendingJoin gives (false,
        // true), a non-null one gives (true, false).
        Step(1, "Your name on this board.",
            state = step(pendingJoin.value != null, pendingJoin.value == null),
            total = 4) {
            NameField(name.value, { setName(name, it) }, false)
        }

        // The second flag also requires canJoin, so with no pending join and canJoin false, both
        // flags are false.
        Step(2, "Join the board.",
            state = step(pendingJoin.value != null, pendingJoin.value == null && canJoin),
            total = 4) {
            Text(text = "The link works once. Joining shows you four words; whoever invited you sees the same four if this link reached you and not somebody else.",
                color = Moss.ink2, fontSize = 13.sp)
            // The invite's server is not in the list yet; joining adds it.
            if (!knownServer && server != null) {
                Spacer(Modifier.height(6.dp))
                // A Server is built from server only to read its host for display.
                Text(text = "This board lives on ${Server("", server).host}, which is not in your list of servers. Joining adds it.",
                    color = Moss.accent, fontSize = 13.sp)
            }
        }

        // The words exist only once a join is pending, so they live on the step that waits.
        Step(3, "Read the four words to whoever invited you.",
            state = step(joined.value, pendingJoin.value != null && !joined.value),
            total = 4) {
            // The words render only while pendingJoin is non-null, but the explanation and the
            // waiting line below render regardless.
            pendingJoin.value?.let { Words(it.phrase) }
            Text(text = "Read these four words to whoever invited you. They see words too, and let you in when they match. The board appears in your list then.",
                color = Moss.ink2, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Text(text = "Waiting for them to let you in\u2026", color = Moss.ink3, fontSize = 12.sp)
        }

        // The first flag is always false here. The second flag follows joined.
        Step(4, "They let you in, and the board appears in your list.",
            state = step(false, joined.value),
            total = 4) {
            // The title is looked up among stored boards by invite.board. When no board matches,
            // the text reads "the board".
            val title = Store.boards(context).find { it.boardId == invite.board }?.title ?: "the board"
            Text(text = "You are on $title.", color = Moss.ink2, fontSize = 13.sp)
        }

        // Both an empty status and a whitespace-only status hide the spacer and the line.
        if (status.value.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(text = status.value, color = Moss.accent, fontSize = 13.sp)
        }
    }
}

/**
 * Writes the edited text into the caller-owned name state, which NameField reads back on
 * recomposition.
 */
private fun setName(name: MutableState<String>, value: String) { name.value = value }

@Composable
fun JoinCard(join: PendingJoin, onDismiss: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Moss.card)
            .padding(14.dp),
    ) {
        // A blank problem means the join is still waiting. Any non-blank text switches the card to
        // the failed state, showing the problem instead of the phrase.
        Text(
            if (join.problem.isBlank()) "Joining a board — step 3 of 4" else "Not joined",
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Moss.ink,
        )
        Spacer(Modifier.height(6.dp))
        if (join.problem.isNotBlank()) {
            Text(join.problem, fontSize = 13.sp, color = Moss.accent)
        } else {
            Words(join.phrase)
            Text(
                "Read these to whoever invited you. When they let you in, the board appears here.",
                fontSize = 12.sp, color = Moss.ink3,
            )
        }
        // Both states call the same onDismiss; only the label changes.
        Text(
            if (join.problem.isBlank()) "Stop waiting" else "Dismiss",
            fontSize = 13.sp,
            color = Moss.accent,
            modifier = Modifier.align(Alignment.End).clickable { onDismiss() }.padding(top = 6.dp),
        )
    }
}

@Composable
fun DismissButton(pendingJoin: PendingJoin?, onDismiss: () -> Unit) {
    // Hidden while a join is pending, because JoinSheetButton then shows its own close button.
    if (pendingJoin == null)
        TextButton(onClick = onDismiss) { Text("Dismiss") }
}
