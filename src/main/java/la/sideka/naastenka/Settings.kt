/*
 * Renders the settings screen and the server list it links to. SettingsScreen draws a fixed app
 * bar over a scrolling column of cards, opens external links through `open` and shows the widget
 * guide while a local flag is set. ServersScreen keeps the server list, the server being edited,
 * an adding flag and a blocked-removal message in Compose state. Those four values decide which of
 * ServerDialog and the "Cannot remove" alert are on screen. Every add, edit or removal writes
 * through Store and then reloads the list from Store, so the screen shows what was actually
 * stored.
 */
package la.sideka.naastenka

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Any exception from startActivity is swallowed, for example when no app can handle the URI, so
 * tapping the link does nothing instead of crashing the screen.
 */
private fun open(context: Context, url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

@Composable
fun SettingsScreen(onBack: () -> Unit, onServers: () -> Unit) {
    val context = LocalContext.current
    // Remembered, so the package lookup runs only once while this screen stays composed; if the
    // lookup throws or versionName is null, the screen shows "?".
    val version = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "?"
    }
    // Set by the Widgets row and cleared by the guide's own callback, which removes the guide on
    // the next recomposition.
    var showWidgets by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The app bar sits outside the scrolling column, so it stays in place while the sections
        // scroll under it.
        AppBar("Settings", onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            // The string is the caption drawn under the card, not a heading above it.
            Section("Three styles — Newest note, Split and List — and how to add them.") {
                LinkRow("Widgets") { showWidgets = true }
            }

            Section(
                "Boards are sealed before they leave this phone, so the server holding them cannot read them. " +
                    "Ours is the default; add your own if you would rather the bytes lived on your machine.",
            ) {
                LinkRow("Servers…", onServers)
            }

            Section(
                "Naastenka is free and has no accounts to sell. If it has earned one, there is a tip jar; if not, nothing here changes.",
            ) {
                LinkRow("Buy us a coffee") { open(context, Links.COFFEE) }
            }

            // A null caption draws the card with no caption under it; the trailing spacer is still
            // added.
            Section(null) {
                Text("Version $version", color = Moss.ink2, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                LinkRow("app.example") { open(context, Links.SITE) }
                Spacer(Modifier.height(8.dp))
                LinkRow("Privacy") { open(context, Links.PRIVACY) }
                Spacer(Modifier.height(8.dp))
                LinkRow("Studio") { open(context, Links.MAKER) }
            }
        }
    }

    // Composed after the main Column, only while the flag is set.
    if (showWidgets) WidgetGuide { showWidgets = false }
}

// A card holding the content, with an optional caption under it.
@Composable
private fun Section(title: String?, content: @Composable ColumnScope.() -> Unit) {
    // Only the content goes inside the rounded, padded card. The caption and the 18dp spacer are
    // emitted as siblings in the caller's layout, so they stack under the card only because every
    // caller is a Column.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Moss.card)
            .padding(14.dp),
        content = content,
    )
    if (title != null) Text(title, color = Moss.ink3, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, top = 6.dp))
    Spacer(Modifier.height(18.dp))
}

@Composable
private fun LinkRow(text: String, onClick: () -> Unit) {
    // fillMaxWidth before clickable makes the whole row width tappable, not just the glyphs.
    Text(
        text,
        color = Moss.accent,
        fontSize = 15.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
    )
}

@Composable
fun ServersScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Read from Store once when first composed; after that it is replaced by a fresh Store read
    // after each save or removal.
    var servers by remember { mutableStateOf(Store.servers(context)) }
    // Non-null while an existing server is open in the dialog; adding marks a new one. Either of
    // them shows ServerDialog.
    var editing by remember { mutableStateOf<Server?>(null) }
    var adding by remember { mutableStateOf(false) }
    // An empty string means no alert; any non-blank text is shown as the reason a removal was
    // refused.
    var blocked by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppBar("Servers", onBack) {
            TextButton(onClick = { adding = true }) { Text("Add") }
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Text(
                "Notes are encrypted before they are sent, so a server only ever holds blobs it cannot open. " +
                    "Add your own if you would rather the blobs lived on your machine.",
                color = Moss.ink3,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(14.dp))

            // One card per server, in the order Store returned them.
            servers.forEach { server ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Moss.card)
                        .padding(14.dp),
                ) {
                    Row {
                        Column(Modifier.weight(1f)) {
                            Text(server.title, color = Moss.ink, fontSize = 15.sp)
                            Text(subtitle(server), color = Moss.ink3, fontSize = 12.sp)
                        }
                        when {
                            // Checked first, so the default server is labelled "default" even if
                            // it is also built in. Only servers that are neither default nor built
                            // in get Edit and Remove.
                            server.url == Api.DEFAULT_BASE -> Text("default", color = Moss.ink3, fontSize = 11.sp)
                            server.isBuiltIn -> Text("built in", color = Moss.ink3, fontSize = 11.sp)
                            else -> Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                Text("Edit", color = Moss.accent, fontSize = 13.sp, modifier = Modifier.clickable { editing = server })
                                Text(
                                    "Remove",
                                    color = Moss.accent,
                                    fontSize = 13.sp,
                                    modifier = Modifier.clickable {
                                        // A server cannot be removed while any board's base equals
                                        // its URL. With 2 such boards the text reads "2 boards
                                        // live on host. Leave them first…"; with 1 it reads "1
                                        // board lives on host. Leave it first…".
                                        val gone = Store.boards(context).filter { it.base == server.url }
                                        if (gone.isNotEmpty()) {
                                            blocked = "${gone.size} board${if (gone.size == 1) "" else "s"} live${if (gone.size == 1) "s" else ""} on ${server.host}. " +
                                                "Leave ${if (gone.size == 1) "it" else "them"} first, then remove the server."
                                        } else {
                                            // List minus an element drops its first equal
                                            // occurrence; the list is then reread so it matches
                                            // what Store kept.
                                            Store.saveServers(context, servers - server)
                                            servers = Store.servers(context)
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
        }
    }

    // `taken` leaves out the edited server's own URL, so saving without changing its address is
    // not flagged as a clash. onSave replaces the element equal to the old server, or appends a
    // new one, and writes the list. When the URL changed it moves that URL's boards to the new
    // one, then rereads Store and closes the dialog.
    if (adding || editing != null) {
        ServerDialog(
            server = editing,
            taken = servers.map { it.url }.filterNot { it == editing?.url },
            onDismiss = { adding = false; editing = null },
            onSave = { saved ->
                val old = editing
                servers = if (old == null) servers + saved else servers.map { if (it == old) saved else it }
                Store.saveServers(context, servers)
                // A changed address keeps its boards.
                if (old != null && old.url != saved.url) Store.moveServer(context, old.url, saved.url)
                servers = Store.servers(context)
                adding = false; editing = null
            },
        )
    }

    // Both OK and outside dismissal reset the text to empty, which hides the alert.
    if (blocked.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { blocked = "" },
            confirmButton = { TextButton(onClick = { blocked = "" }) { Text("OK") } },
            title = { Text("Cannot remove", color = Moss.ink) },
            text = { Text(blocked, color = Moss.ink2) },
            containerColor = Moss.card,
        )
    }
}

private fun subtitle(server: Server): String =
    server.host + if (server.url.startsWith("http://")) " · no TLS" else ""

@Composable
private fun ServerDialog(server: Server?, taken: List<String>, onDismiss: () -> Unit, onSave: (Server) -> Unit) {
    // Seeded once, when the dialog enters composition, from the server being edited, or from
    // blanks for a new one. Closing the dialog drops this state, so reopening it seeds again.
    var name by remember { mutableStateOf(server?.name ?: "") }
    var address by remember { mutableStateOf(server?.url ?: "https://") }
    // Recomputed on every keystroke; a null result means normalize rejected the address, and it
    // disables Save.
    val url = Server.normalize(address)
    val clashes = url != null && url in taken

    // Save is enabled only when url is non-null and not already taken, which is what the `url!!`
    // in its onClick relies on. The name is trimmed and may end up empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(Server(name.trim(), url!!)) }, enabled = url != null && !clashes) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (server == null) "Add a server" else "Edit server", color = Moss.ink) },
        text = {
            Column {
                Field("Name", name, { name = it }, "optional")
                Spacer(Modifier.height(8.dp))
                // The placeholder only hints at the format; the text is validated through
                // Server.normalize above.
                Field("Address", address, { address = it }, "https://naastenka.example.com")
                Spacer(Modifier.height(6.dp))
                Text(
                    "The base address, with no path — the app adds /v2/… to it. " +
                        "A port goes on the end: https://box.example:6767. " +
                        "Plain http:// only for a machine on your own network.",
                    color = Moss.ink3,
                    fontSize = 12.sp,
                )
                if (url != null && url.startsWith("http://")) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Without HTTPS, anybody on the network sees which board this device reads and when — " +
                            "not what it says, and not your name. Only sensible for a machine on your own network.",
                        color = Moss.accent,
                        fontSize = 12.sp,
                    )
                }
                // Shown together with the disabled Save, so the user sees why Save cannot be
                // pressed.
                if (clashes) {
                    Spacer(Modifier.height(6.dp))
                    Text("That server is already in the list.", color = Moss.accent, fontSize = 12.sp)
                }
            }
        },
        containerColor = Moss.card,
    )
}
