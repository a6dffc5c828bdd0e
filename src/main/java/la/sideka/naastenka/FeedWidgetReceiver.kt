/*
 * Supplies a FeedWidget instance as this receiver's Glance widget.
 */
package la.sideka.naastenka

import androidx.glance.appwidget.GlanceAppWidget

class FeedWidgetReceiver : BoardWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = FeedWidget()
}
