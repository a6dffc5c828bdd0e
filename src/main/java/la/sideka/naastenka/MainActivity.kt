/*
 * Starts the app and hosts its Compose UI. onCreate schedules the background refresh, retires old
 * boards, picks one start-up message and hands the launch intent's board, compose flag and invite
 * to App. App keeps the current screen and a back stack of earlier screens, and draws the home
 * list, settings, servers or one board's screens. The shared Live object carries state between the
 * activity and the composables: a one-shot toast, the asks from check-in, the boards being
 * refreshed, and a tick counter. Code that changes data bumps the tick, and composables keyed on
 * it read Store again.
 */
package la.sideka.naastenka

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * The single activity: it reads its intent in onCreate and refreshes from the network in onResume.
 */
class MainActivity : ComponentActivity() {

    /**
     * The order matters: old boards are purged before any UI reads Store, and the toast is set
     * before setContent, so App's first composition can show it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Make sure the background refresh is scheduled.
        RefreshWorker.schedule(this)

        // Retire boards left over from the old version; returns how many
        // were dropped.
        val purged = Store.retireOldBoards(this)

        // Invite link the app was opened with, if any.
        val data = intent?.data
        // The URI as text, or null when the intent has no data, as with a plain launcher start.
        val deepInvite = data?.toString()

        // Old-format invite links no longer work — say so right away.
        if (deepInvite != null && Invite.isRetired(deepInvite)) {
            // Only one message is set. A retired invite wins over purged boards, so with three
            // purged boards and a retired link, only this text is shown.
            Live.toast = "That is an invite from the old version, which no longer works. Ask for a new link."
        } else if (purged > 0) {
            Live.toast = "Boards from the old version can't be read any more — ask for new invites."
        }

        // Each recreation runs this again, so the screen and back stack that App keeps in remember
        // start over from the intent.
        setContent {
            MaterialTheme(colorScheme = naastenkaColors()) {
                // Open a board directly, or jump straight into the composer.
                val shortcutBoard = intent?.getStringExtra(EXTRA_BOARD)
                // The intent is nullable, so the call yields Boolean?; comparing with true turns a
                // missing intent into false.
                val wantCompose = intent?.getBooleanExtra(EXTRA_COMPOSE, false) == true
                App(shortcutBoard, wantCompose, Invite.fromUri(data))
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Recreate so onCreate runs again with the new intent.
        setIntent(intent)
        // Recreation tears down the composition and rebuilds it from the intent set just above.
        // Without setIntent, the new onCreate would still read the first intent.
        recreate()
    }

    override fun onResume() {
        super.onResume()
        // Check in and refresh all boards every time the app comes to the
        // foreground.
        lifecycleScope.launch {
            // The asks are stored before the first tick bump, so the list shows them as soon as
            // check-in returns. The second bump comes only after refreshAll, which may take
            // longer.
            Live.asks = Repo.checkIn(applicationContext)
            Live.tick = Live.tick + 1
            Repo.refreshAll(applicationContext)
            Live.tick = Live.tick + 1
        }
    }

    /**
     * Keys for launch extras that App reads in onCreate.
     */
    companion object {
        /** Intent extra naming the board to open directly. */
        const val EXTRA_BOARD = "board"

        /** Intent extra: open straight into the composer. */
        const val EXTRA_COMPOSE = "compose"
    }
}

/** The app's dark colours, from [Moss]. */
fun naastenkaColors(): ColorScheme = darkColorScheme(
    primary = Moss.accent,
    onPrimary = Moss.paper,
    secondary = Moss.clay,
    background = Moss.paper,
    onBackground = Moss.ink,
    surface = Moss.card,
    onSurface = Moss.ink,
)

/**
 * The app's screens: the home list, or the board [shortcutBoard] (straight into its composer when
 * [wantCompose]); the join sheet over them when opened with an [invite]. Back goes to the screen
 * this one was opened from.
 */
@Composable
fun App(shortcutBoard: String?, wantCompose: Boolean, invite: Invite?) {
    // Used for Store reads and the toast.
    val context = LocalContext.current
    // Chosen once from the launch arguments. Later intents change it only through recreate.
    var screen by remember {
        mutableStateOf(if (shortcutBoard != null) Screen.Board(shortcutBoard, wantCompose) else Screen.List)
    }
    // Screens to return to. go pushes the current screen before switching, and back pops it,
    // falling back to the list. For example, List → Board(a) → Share(a) leaves [List, Board(a)],
    // and back returns to Board(a).
    val history = remember { mutableStateListOf<Screen>() }
    var joining by remember { mutableStateOf(invite) }
    fun go(to: Screen) { history.add(screen); screen = to }
    fun back() { screen = history.removeLastOrNull() ?: Screen.List }
    // With an empty stack the handler is off, so back goes to the activity's default handling.
    BackHandler(enabled = history.isNotEmpty()) { back() }

    // Each message is shown once, then cleared.
    val toast = Live.toast
    // The effect is keyed on the text. Clearing it to blank restarts the effect, which then does
    // nothing. Because of that clear, the same message set again later still counts as a change
    // and shows again.
    LaunchedEffect(toast) {
        if (toast.isNotBlank()) {
            Toast.makeText(context, toast, Toast.LENGTH_LONG).show()
            Live.toast = ""
        }
    }
    // Boards are read again whenever something changed them.
    val tick = Live.tick
    // Only Board, Share and Edit carry a board id. The board is read again when the id or the tick
    // changes, and it is null on other screens or when Store has no such board.
    val board = when (val s = screen) {
        is Screen.Board -> s.id
        is Screen.Share -> s.id
        is Screen.Edit -> s.id
        else -> null
    }?.let { id -> remember(id, tick) { Store.board(context, id) } }

    // The fill colour and safe-drawing padding keep content out of the system bars, which
    // enableEdgeToEdge let it draw under.
    Surface(Modifier.fillMaxSize(), color = Moss.paper) {
        Box(Modifier.safeDrawingPadding()) {
            // If a board screen's board is missing, the stack is cleared and the list is shown, so
            // back cannot reach it. Edit drops the Board entry that go pushed and returns to
            // s.from, the same Board screen with its compose flag. Removal clears the whole stack.
            when (val s = screen) {
                // Each callback pushes the list onto the stack before opening the chosen screen.
                Screen.List -> BoardList(
                    onOpen = { go(Screen.Board(it.id)) },
                    onShare = { go(Screen.Share(it.id)) },
                    onSettings = { go(Screen.Settings) },
                )
                Screen.Settings -> SettingsScreen(onBack = ::back, onServers = { go(Screen.Servers) })
                Screen.Servers -> ServersScreen(onBack = ::back)
                else -> if (board == null) {
                    // The board is gone (left, or never on this phone).
                    LaunchedEffect(Unit) { history.clear(); screen = Screen.List }
                } else when (s) {
                    is Screen.Board -> BoardScreen(
                        board, s.compose,
                        onBack = ::back,
                        onShare = { go(Screen.Share(board.id)) },
                        onEdit = { go(Screen.Edit(board.id, s)) },
                    )
                    is Screen.Share -> ShareScreen(board, onBack = ::back)
                    is Screen.Edit -> BoardForm(
                        board,
                        onBack = { history.removeLastOrNull(); screen = s.from },
                        onRemoved = { history.clear(); screen = Screen.List },
                    )
                    else -> {}
                }
            }
        }
    }
    // Drawn after the Surface, so the join sheet lies over whatever screen is current. Closing it
    // drops the invite for good and bumps the tick, so boards and lists read Store again.
    joining?.let { JoinSheet(it) { joining = null; Live.tick++ } }
}

/** Reads the boards and pending joins into the home list's state. */
fun reload(context: Context, boards: MutableState<List<BoardConfig>>, joins: MutableState<List<PendingJoin>>) {
    // Both states are assigned even if nothing changed. With BoardList's neverEqualPolicy states,
    // each call still counts as a change.
    boards.value = Store.boards(context)
    joins.value = Store.joins(context)
}

/**
 * The home list: asks on this phone's invites, pending joins, open invites and the boards, in one
 * list; a board is tapped to open it, swiped right to invite and left to leave.
 */
@Composable
fun BoardList(onOpen: (BoardConfig) -> Unit, onShare: (BoardConfig) -> Unit, onSettings: () -> Unit) {
    // Passed to Store reads and to the item and action helpers.
    val context = LocalContext.current
    // Tied to this composable. Work launched here, such as leaving, is cancelled if the list
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // Every reload recomposes the list, so the open invites below are read again too.
    val boardsState = remember { mutableStateOf(Store.boards(context), neverEqualPolicy()) }
    val joinsState = remember { mutableStateOf(Store.joins(context), neverEqualPolicy()) }
    // Remembered per context. onChanged is given to asks, joins, leaving and new boards; the open
    // invites get onInvitesChanged.
    val onChanged = remember(context) { AppReloadAction(context, boardsState, joinsState) }
    val onInvitesChanged = remember(context) { AppInvitesReloadAction(context, boardsState, joinsState) }
    // A board here opens the leave dialog below; null hides it.
    val removing = remember { mutableStateOf<BoardConfig?>(null) }
    var creating by remember { mutableStateOf(false) }
    val tick = Live.tick
    // This runs on first composition and again on every new tick, so the list reloads right after
    // its first read too.
    LaunchedEffect(tick) { onChanged() }
    val boards = boardsState.value
    val joins = joinsState.value
    val asks = Live.asks
    // Not remembered, so it is read from Store on every recomposition.
    val invites = Store.openInvites(context)

    Column(Modifier.fillMaxSize()) {
        AppBar("Naastenka", null) { TextButton(onClick = onSettings) { Text("Settings", color = Moss.accent) } }
        // Open invites are not counted, so this text can show above a list that only has invites
        // in it.
        if (boards.isEmpty() && joins.isEmpty() && asks.isEmpty()) {
            Text(
                "No boards yet. Start one with New board, or open an invite link somebody sent you.",
                color = Moss.ink2, fontSize = 14.sp, modifier = Modifier.padding(16.dp),
            )
        }
        // The weight lets the list take the space left over, keeping New board at the bottom.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Sections come in a fixed order: asks, joins, open invites, then boards. Asks and
            // joins are keyed by invite and boards by id. Invites have no key, so they are tracked
            // by position.
            items(asks.size, InviteAskItemKey({ it.invite }, asks), InviteAskItemContentType(NullInviteAskItemContent, asks)) {
                InviteAskItem(asks, boards, onChanged)(it)
            }
            items(joins.size, JoinItemKey({ it.invite }, joins), JoinItemContentType(NullJoinItemContent, joins)) {
                JoinItem(joins, context, onChanged)(it)
            }
            items(invites.size, null, InviteItemContentType(NullInviteItemContent, invites)) {
                InviteItem(invites, boards, scope, context, onInvitesChanged)(it)
            }
            items(boards.size, BoardItemKey({ it.id }, boards), BoardItemContentType(BoardListNullKey, boards)) {
                BoardItem(boards, onShare, removing, onOpen)(it)
            }
        }
        // Only opens the dialog; the board is requested from there.
        Button(
            onClick = { creating = true },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Moss.clay),
        ) { Text("New board", color = Moss.ink) }
    }

    // Clearing removing first closes the dialog at once, while leaving runs in the list's scope
    // and then reloads through onChanged.
    removing.value?.let { board ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = {
                TextButton(onClick = {
                    removing.value = null
                    scope.launch { BoardListLeaveAction(context, board, onChanged)() }
                }) { Text("Leave", color = Moss.accent) }
            },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text("Cancel", color = Moss.ink2) } },
            title = { Text("Leave ${board.title}?", color = Moss.ink) },
            text = { Text("The board leaves this phone. To come back you need a new invite.", color = Moss.ink2) },
            containerColor = Moss.card,
        )
    }
    // A successful request closes the dialog and reloads the list, so the new board shows up.
    if (creating) NewBoardDialog(onDismiss = { creating = false }, onAsked = { creating = false; onChanged() })
}

/** A board's card that swipes: right to invite (only on a board that is set up), left to leave. */
@Composable
fun SwipeableCard(isConfigured: Boolean, onShare: () -> Unit, onRemove: () -> Unit, content: @Composable () -> Unit) {
    // Returning false keeps the card from settling at the dismissed end. Every swipe past the
    // threshold runs its action, and the card springs back.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = {
        when (it) {
            SwipeToDismissBoxValue.StartToEnd -> onShare()
            SwipeToDismissBoxValue.EndToStart -> onRemove()
            SwipeToDismissBoxValue.Settled -> {}
        }
        // The card springs back; the action itself opens a screen or a dialog.
        false
    })
    // When the board is not set up, the start-to-end swipe is disabled, so onShare cannot fire
    // from here.
    SwipeToDismissBox(
        state,
        backgroundContent = {
            Row(
                Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp)).background(Moss.clay).padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The blank text keeps the background row in the same shape, and the spacer still
                // pushes Leave to the right.
                Text(if (isConfigured) "Invite" else "", color = Moss.ink, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                Text("Leave", color = Moss.ink, fontSize = 14.sp)
            }
        },
        enableDismissFromStartToEnd = isConfigured,
    ) { content() }
}

/** A board on the home list: its title, newest note and when, and the status dot. */
@Composable
fun BoardCard(board: BoardConfig, onClick: () -> Unit) {
    val context = LocalContext.current
    // The snapshot is read again when the board or the tick changes, so a refresh updates the
    // newest note.
    val snapshot = remember(board, Live.tick) { Store.snapshot(context, board.id) }
    val newest = snapshot.newest
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Moss.card).clickable(onClick = onClick).padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot's colour comes from Status, given the board, its snapshot and whether its id
            // is in Live.refreshing.
            Box(
                Modifier.size(8.dp).clip(CircleShape)
                    .background(Color(Status.color(board, snapshot, board.id in Live.refreshing, false))),
            )
            Spacer(Modifier.width(8.dp))
            Text(board.title, color = Moss.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Shown only when the board has at least one note.
            if (newest != null) Text(Repo.ago(newest.at), color = Moss.ink3, fontSize = 12.sp)
        }
        Spacer(Modifier.height(4.dp))
        Text(
            when {
                // Pending is checked first, so a pending board shows this text even when it
                // already has notes.
                board.isPending -> "Waiting for the server to approve this board."
                newest != null -> "${newest.author}: ${newest.text}"
                else -> "Nothing on the board yet."
            },
            color = Moss.ink2, fontSize = 13.sp, maxLines = 2,
        )
    }
}

/** Asks a server for a new board: its name, reactions, your name and the server it lives on. */
@Composable
fun NewBoardDialog(onDismiss: () -> Unit, onAsked: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once when the dialog opens. servers.first() below expects at least one server and
    // throws NoSuchElementException on an empty list.
    val servers = remember { Store.servers(context) }
    val title = remember { mutableStateOf("") }
    val emoji = remember { mutableStateOf("") }
    // Prefilled with the first used name, or blank when none has been used.
    val author = remember { mutableStateOf(Names.used(context).firstOrNull().orEmpty()) }
    val server = remember { mutableStateOf(servers.first()) }
    val error = remember { mutableStateOf<String?>(null) }
    // While true, Create is disabled and reads "Asking…", which blocks a second request.
    val sending = remember { mutableStateOf(false) }
    // The Create click sets sending, clears any old error and launches createBoard, handing it the
    // field states, the server, onAsked and the error and sending states.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    sending.value = true
                    error.value = null
                    scope.launch { createBoard(context, emoji, title, author, server, onAsked, error, sending) }
                },
                enabled = title.value.isNotBlank() && !sending.value,
            ) { Text(if (sending.value) "Asking…" else "Create", color = Moss.accent) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = Moss.ink2) } },
        title = { Text("New board", color = Moss.ink) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Field("Name", title.value, { title.value = it }, "Flat 4, the allotment…")
                Spacer(Modifier.height(8.dp))
                Field("Reactions", emoji.value, { emoji.value = it }, "👍 ❤️ 😂")
                Spacer(Modifier.height(8.dp))
                NameField(author.value, { author.value = it })
                Spacer(Modifier.height(8.dp))
                Text("Server", color = Moss.ink3, fontSize = 12.sp)
                // Each server is a chip. The one equal to the current choice is drawn in the
                // accent colour, and tapping another selects it.
                servers.forEach { s ->
                    val chosen = s == server.value
                    Text(
                        s.title,
                        color = if (chosen) Moss.paper else Moss.ink,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 4.dp).fillMaxWidth().clip(RoundedCornerShape(50))
                            .background(if (chosen) Moss.accent else Moss.moss)
                            .clickable { server.value = s }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                    )
                }
                // Shown under the fields only while an error text is set.
                error.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = Moss.accent, fontSize = 13.sp)
                }
            }
        },
        containerColor = Moss.card,
    )
}

/** A screen's top bar: back (when there is somewhere to go back to), the title and its actions. */
@Composable
fun AppBar(title: String, onBack: (() -> Unit)?, actions: @Composable RowScope.() -> Unit = {}) {
    // A fixed 56dp row.
    Row(
        Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no back action, a 12dp spacer takes its place, so the title is not pressed against
        // the edge.
        if (onBack != null) TextButton(onClick = onBack) { Text("‹ Back", color = Moss.accent) }
        else Spacer(Modifier.width(12.dp))
        // The weight fills the space between back and the actions, pushing actions to the end.
        // Long titles are cut to one line.
        Text(title, color = Moss.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
        actions()
    }
}

/** A labelled text field. */
@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit, placeholder: String) {
    // Fills the width. The placeholder shows only while the field is empty.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        placeholder = { Text(placeholder, color = Moss.ink3) },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The three widget styles, and how to put one on the home screen. */
@Composable
fun WidgetGuide(onDismiss: () -> Unit) {
    // A dialog with one button; both it and an outside tap close it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = doneLabel) },
        title = { Text("Widgets", color = Moss.ink) },
        text = {
            Column {
                // The styles are listed in the enum's declared order, each with its title and
                // summary.
                BoardStyle.entries.forEach {
                    Text(it.title, color = Moss.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(it.summary, color = Moss.ink2, fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))
                }
                Text(
                    "Touch and hold an empty spot on your home screen, tap Widgets, find Naastenka and drag a " +
                        "style onto the screen. Then pick the board it shows.",
                    color = Moss.ink3, fontSize = 12.sp,
                )
            }
        },
        containerColor = Moss.card,
    )
}
