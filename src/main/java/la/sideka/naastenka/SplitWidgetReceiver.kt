/*
 * Ties this widget receiver to a SplitWidget, which draws the board in the SPLIT style.
 */
package la.sideka.naastenka

import androidx.glance.appwidget.GlanceAppWidget

class SplitWidgetReceiver : BoardWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = SplitWidget()
}
