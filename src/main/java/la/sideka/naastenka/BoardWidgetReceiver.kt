package la.sideka.naastenka

import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * Receiver for [BoardWidget]; `open` so other receivers can build on it.
 */
open class BoardWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = BoardWidget()
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // onEnabled fires only when the first widget of this receiver is placed, so refreshes are
        // scheduled once, not per widget.
        RefreshWorker.schedule(context)
    }

    // Drop what was stored for each removed widget.
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        appWidgetIds.forEach {
            Store.forgetWidget(context, it)
        }
    }
}
