/*
 * Lets the user choose which configured board a home-screen widget shows. onCreate reads the
 * widget id from the launching intent and records a cancelled result before anything else, then
 * lists the configured boards from Store and ticks the one already stored for this widget. Tapping
 * a board, or the fallback button when no board is listed, goes through finishWith. finishWith
 * saves any choice, asks BoardWidget to reload, and returns RESULT_OK with the same widget id.
 */
package la.sideka.naastenka

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class WidgetConfigActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the intent or its extras are missing, the safe call yields null and the elvis falls
        // back to the invalid id, so both cases take the same exit below.
        val widgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID

        val resultValue = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // The cancelled result is set first so that leaving by back or any other path, without
        // reaching finishWith, reports cancellation for this widget id.
        setResult(RESULT_CANCELED, resultValue)
        // Without a valid id there is no widget to configure, so the activity closes with the
        // cancelled result already set.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        // Only configured boards can be shown on a widget.
        val boards = Store.boards(this).filter { it.isConfigured }
        // Compared with each board's id below to mark the current choice.
        val current = Store.widgetBoard(this, widgetId)

        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Moss.accent, background = Moss.paper, surface = Moss.card)) {
                Surface(Modifier.fillMaxSize(), color = Moss.paper) {
                    Column(
                        Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text("Show on this widget", color = Moss.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(14.dp))
                        if (boards.isEmpty()) {
                            Text(
                                "No approved boards yet. Join or start one in Naastenka, then pick it here.",
                                color = Moss.ink2, fontSize = 14.sp
                            )
                            Spacer(Modifier.height(12.dp))
                            // Passing null stores nothing yet still finishes with RESULT_OK, so
                            // the widget is added without a board.
                            TextButton(onClick = { finishWith(resultValue, widgetId, null) }, content = WidgetConfigLabels.addAnywayLabel)
                        }
                        for (b in boards) {
                            // For example, when this board's id equals current, its row reads "✓
                            // " followed by the title.
                            val tick = if (b.id == current) "✓  " else ""
                            Text(
                                tick + b.title,
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                                    .background(Moss.card)
                                    .clickable { finishWith(resultValue, widgetId, b) }
                                    .padding(16.dp),
                                color = Moss.ink, fontSize = 16.sp
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                }
            }
        }
    }

    private fun finishWith(resultValue: Intent, widgetId: Int, board: BoardConfig?) {
        // A null board leaves whatever Store already holds for this widget unchanged.
        if (board != null) Store.setWidgetBoard(this, widgetId, board.id)
        // The reload runs after the save so that it can see the new choice.
        BoardWidget.reload(this)
        setResult(RESULT_OK, resultValue)
        finish()
    }
}
