/*
 * Draws a home-screen board widget with Glance. provideGlance finds the board tied to the platform
 * widget id and loads its stored snapshot. Face then picks a layout from the constructor's style:
 * one note, a feed, or a note beside the others, with a footer below. The layout constants set
 * both the padding and the space given to Fit, which sizes the text and reports how many notes it
 * dropped for the footer. reload writes a fresh VERSION into every placed widget's state and then
 * updates it, so content that reads that state is composed again.
 */
package la.sideka.naastenka

import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.widget.RemoteViews

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import kotlinx.coroutines.runBlocking

/**
 * The shared face of the board widgets. [style] decides whether one note, a feed
 * of notes or a note beside the others is shown.
 */
abstract class StyledWidget(private val style: BoardStyle) : GlanceAppWidget() {

    /**
     * Exact mode makes LocalSize the widget's real current size, so Fit measures against the box
     * the user actually sees.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The platform widget id, not the GlanceId, is the key Store uses to remember which board
        // this widget shows.
        val widgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        provideContent {
            // Reading currentState ties the content to the widget's state, so a VERSION written by
            // reload reaches this block; it stays 0 until reload has run once.
            val prefs = currentState<Preferences>()
            val version = prefs[VERSION] ?: 0L
            // Falls back to the default board when this widget has no board of its own or that
            // board is not found; board can still end up null.
            val board = Store.board(context, Store.widgetBoard(context, widgetId)) ?: Store.defaultBoard(context)
            // Without a board an empty Snapshot stands in, so the hint and footer still have
            // something to draw.
            val snap = board?.let { Store.snapshot(context, it.id) } ?: Snapshot()
            GlanceTheme { Face(board, snap, version) }
        }
    }

    @Composable
    private fun Face(board: BoardConfig?, snap: Snapshot, @Suppress("UNUSED_PARAMETER") version: Long) {
        val context = LocalContext.current
        val size = LocalSize.current
        // A widget narrower than 180dp cuts author names in the footer to 9 characters instead of
        // 16.
        val narrow = size.width < 180.dp

        // Blank notes are dropped and at most 10 are kept, in snapshot order; SINGLE keeps only
        // the first.
        var notes = snap.notes.filter { !it.isEmpty }.take(10)
        if (style == BoardStyle.SINGLE) notes = notes.take(1)

        // Density and font scale go to Fit so it can turn sp sizes into the dp space it is given.
        val scale = Fit.Scale(
            context.resources.displayMetrics.density,
            context.resources.configuration.fontScale,
        )
        // For example, a 250×200dp widget gives 250 − 22 = 228dp of width and 200 − 13 − 10 − 48 −
        // 4 = 125dp of height.
        val availWidth = size.width.value - SIDE * 2
        // What is left for the notes once padding, spacer and footer are taken off.
        val availHeight = size.height.value - TOP - BOTTOM - FOOTER - SPACING

        // At most one of single, feed and split is set, chosen by style, and all three stay null
        // when no notes are left, which leads to the hint text.
        val single = if (style == BoardStyle.SINGLE && notes.isNotEmpty()) {
            Fit.single(notes[0].text, availWidth, availHeight, scale)
        } else null
        val feed = if (style == BoardStyle.FEED && notes.isNotEmpty()) {
            Fit.feed(notes, availWidth, availHeight, scale)
        } else null
        val split = if (style == BoardStyle.SPLIT && notes.isNotEmpty()) {
            Fit.split(notes, availWidth, availHeight, scale)
        } else null
        // The count of notes Fit left out comes from the feed or the split's right column; it is 0
        // in SINGLE style.
        val clipped = feed?.hidden ?: split?.right?.hidden ?: 0

        // A tap opens MainActivity on this board in compose mode; with no board it opens with no
        // extras.
        val open = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (board != null) { putExtra(MainActivity.EXTRA_BOARD, board.id); putExtra(MainActivity.EXTRA_COMPOSE, true) }
        }

        // This click covers the whole widget, and the refresh button in the footer handles its own
        // click.
        Box(
            modifier = GlanceModifier.fillMaxSize().appWidgetBackground().cornerRadius(20.dp)
                .clickable(actionStartActivity(open))
        ) {
            // The image is drawn first so it sits behind the Column.
            Image(
                provider = ImageProvider(R.drawable.moss),
                contentDescription = null,
                modifier = GlanceModifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )

            Column(
                modifier = GlanceModifier.fillMaxSize()
                    .padding(start = SIDE.dp, top = TOP.dp, end = SIDE.dp, bottom = BOTTOM.dp)
            ) {
                // The weight gives this box the height left after the spacer and footer, the same
                // space availHeight handed to Fit.
                Box(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                    when {
                        single != null -> NoteText(single)
                        feed != null -> Entries(feed)
                        // split is only set when notes is non-empty, so notes[0] exists here.
                        split != null -> Split(split, notes[0], availHeight)
                        else -> Text(
                            text = hint(board, snap),
                            style = TextStyle(
                                color = ColorProvider(Color(0xFFBFC7B4)),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            ),
                            maxLines = 4,
                        )
                    }
                }
                Spacer(GlanceModifier.height(SPACING.dp))
                // A note is passed only in SINGLE style, so the footer shows its author and age;
                // other styles pass null and may show the hidden count instead.
                Footer(board, snap, notes.firstOrNull().takeIf { style == BoardStyle.SINGLE }, clipped, narrow)
            }
        }
    }

    // ── A note, sized ──────────────────────────────────────────────────

    @Composable
    private fun NoteText(note: FittedNote) {
        // The text goes through a RemoteViews layout so the float size from Fit can be set with
        // setTextViewTextSize in sp units.
        val context = LocalContext.current
        val view = RemoteViews(context.packageName, R.layout.widget_note)
        view.setTextViewText(R.id.note, note.text)
        view.setTextViewTextSize(R.id.note, TypedValue.COMPLEX_UNIT_SP, note.sp)
        AndroidRemoteViews(view, modifier = GlanceModifier.fillMaxSize())
    }

    @Composable
    private fun Entries(list: FittedList) {
        Column(modifier = GlanceModifier.fillMaxWidth()) {
            list.entries.forEachIndexed { i, entry ->
                Column(modifier = GlanceModifier.fillMaxWidth()) {
                    // Every entry but the first gets a 1dp rule with a gap of 0.3 × body size on
                    // each side; at 14sp that is 4.2dp above and below.
                    if (i > 0) {
                        Spacer(GlanceModifier.height((list.sp * 0.3f).dp))
                        Box(modifier = GlanceModifier.fillMaxWidth().height(1.dp).background(Color(0x29FFFFFF)), content = {})
                        Spacer(GlanceModifier.height((list.sp * 0.3f).dp))
                    }
                    Text(entry.header, style = TextStyle(
                        color = ColorProvider(Color(0xB3FFFFFF)), fontSize = list.headerSp.sp, fontWeight = FontWeight.Bold), maxLines = 1)
                    // The newest entry is drawn in full white and medium weight, the others
                    // slightly faded. Body text has no line limit, so the size from Fit decides
                    // how much fits.
                    Text(entry.text, style = TextStyle(
                        color = ColorProvider(if (entry.newest) Color.White else Color(0xDBFFFFFF)),
                        fontSize = list.sp.sp,
                        fontWeight = if (entry.newest) FontWeight.Medium else FontWeight.Normal,
                    ))
                }
            }
        }
    }

    // ── The split pair ─────────────────────────────────────────────────

    @Composable
    private fun Split(split: FittedSplit, anchor: Note, height: Float) {
        Row(modifier = GlanceModifier.fillMaxSize()) {
            Column(modifier = GlanceModifier.width(split.leftWidthDp.dp).fillMaxHeight()) {
                // The left note's box is the given height minus Fit.META_DP, floored at 0, which
                // leaves room for the header line under it.
                Box(modifier = GlanceModifier.fillMaxWidth().height((height - Fit.META_DP).coerceAtLeast(0f).dp)) {
                    NoteText(split.left)
                }
                Text(Fit.header(anchor, 12), style = TextStyle(
                    color = ColorProvider(Color(0x9EFFFFFF)), fontSize = 10.sp, fontWeight = FontWeight.Medium), maxLines = 1)
            }
            // Equal gutters sit on both sides of a 1dp divider between the two columns.
            Spacer(GlanceModifier.width(split.gutterDp.dp))
            Box(modifier = GlanceModifier.width(1.dp).fillMaxHeight().background(Color(0x2EFFFFFF)), content = {})
            Spacer(GlanceModifier.width(split.gutterDp.dp))
            Box(modifier = GlanceModifier.width(split.rightWidthDp.dp).fillMaxHeight()) {
                // When Fit put no entries in the right column, a placeholder line is shown there.
                if (split.right.entries.isEmpty()) {
                    Text("Nobody else has written yet.",
                        style = TextStyle(color = ColorProvider(Color(0x80FFFFFF)), fontSize = 10.sp))
                } else {
                    Entries(split.right)
                }
            }
        }
    }

    // ── The foot ───────────────────────────────────────────────────────

    @Composable
    private fun Footer(board: BoardConfig?, snap: Snapshot, single: Note?, hidden: Int, narrow: Boolean) {
        Row(modifier = GlanceModifier.fillMaxWidth().height(FOOTER.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = GlanceModifier.defaultWeight()) {
                // Order sets priority: a sync problem beats the single note's details, which beat
                // the hidden count; when none applies the line stays empty.
                when {
                    snap.problem.isNotBlank() -> Text(snap.problem,
                        style = TextStyle(color = ColorProvider(Moss.clayLift), fontSize = 10.sp), maxLines = 1)
                    single != null -> Text(
                        "${Repo.shortName(single.author, if (narrow) 9 else 16)} · ${Repo.ago(single.at)}" +
                            (if (single.reactions.isEmpty()) "" else "  ${single.reactionLine}"),
                        style = TextStyle(color = ColorProvider(Color(0xFFD8DFCE)), fontSize = 10.sp, fontWeight = FontWeight.Medium), maxLines = 1)
                    hidden > 0 -> Text("+$hidden more",
                        style = TextStyle(color = ColorProvider(Color(0xB8FFFFFF)), fontSize = 10.sp, fontWeight = FontWeight.Bold), maxLines = 1)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dot takes its color from Status.color for the board, or a faint white
                    // when there is no board.
                    Text("●", style = TextStyle(
                        color = ColorProvider(Color(if (board != null) Status.color(board, snap, false, true) else 0x59FFFFFFL)),
                        fontSize = 7.sp))
                    // A syncedAt of 0 is read as never fetched.
                    Text(
                        if (snap.syncedAt == 0L) " never fetched" else " fetched ${Repo.ago(snap.syncedAt)}",
                        style = TextStyle(color = ColorProvider(Color(0x99FFFFFF)), fontSize = 9.sp), maxLines = 1,
                    )
                }
            }
            // The tap target is the full 48dp footer height, square, around the 32dp visible
            // button. The click runs RefreshAction with this board's id as a parameter.
            Box(
                modifier = GlanceModifier.size(FOOTER.dp)
                    .clickable(actionRunCallback<RefreshAction>(actionParametersOf(RefreshAction.BOARD to (board?.id ?: "")))),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = GlanceModifier.size(BUTTON.dp).background(Ink.control).cornerRadius(16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("↻", style = TextStyle(
                        color = Ink.face, fontSize = ICON.sp, fontWeight = FontWeight.Bold), maxLines = 1)
                }
            }
        }
    }

    /**
     * Checks run in order: a missing board first, then pending, then unconfigured, then an empty
     * snapshot, so the first match wins.
     */
    private fun hint(board: BoardConfig?, snap: Snapshot): String = when {
        board == null -> "Open Naastenka to add a board."
        board.isPending -> "Waiting for the server to approve this board."
        !board.isConfigured -> "This board isn't set up yet.\nTap to open Naastenka."
        snap.notes.isEmpty() -> "Nothing on the board yet.\nTap to write something."
        else -> "Tap to write something."
    }

    companion object {
        /**
         * Key in each widget's Glance state, written by reload and read in provideGlance.
         */
        val VERSION = longPreferencesKey("version")

        // Layout sizes in dp, shared by the layout and the space handed to [Fit].
        private const val SIDE = 11f
        private const val TOP = 13f
        private const val BOTTOM = 10f
        private const val SPACING = 4f
        private const val FOOTER = 48f
        private const val BUTTON = 32f
        private const val ICON = 18f
        private const val TOUCH = FOOTER

        /**
         * runBlocking holds the calling thread until every update is done. The whole loop sits
         * inside one runCatching, so the first failure stops the remaining widgets and comes back
         * as a failed Result.
         */
        fun reload(context: Context): Result<Unit> = runBlocking {
            runCatching {
                val manager = GlanceAppWidgetManager(context)
                for (widget in listOf(BoardWidget(), SplitWidget(), FeedWidget())) {
                    // Every placed instance of each widget class is visited.
                    for (id in manager.getGlanceIds(widget.javaClass)) {
                        // A new version in the widget's state makes the update recompose.
                        updateAppWidgetState(context, id) { it[VERSION] = System.nanoTime() }
                        // The update comes after the state write, so the new content reads the new
                        // version.
                        widget.update(context, id)
                    }
                }
            }
        }
    }
}
