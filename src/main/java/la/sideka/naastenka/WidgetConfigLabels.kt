/*
 * Supplies one button label as a stored composable lambda with a RowScope receiver, for button
 * content slots.
 */
package la.sideka.naastenka

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object WidgetConfigLabels {
	internal val addAnywayLabel: @Composable RowScope.() -> Unit = {
		Text("Add the widget anyway", color = Moss.accent)
	}
}
