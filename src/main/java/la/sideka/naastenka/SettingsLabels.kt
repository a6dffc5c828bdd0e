/*
 * Provides fixed settings texts as stored composable lambdas, so screens pass the same instances
 * into button content and dialog slots.
 */
package la.sideka.naastenka

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object SettingsLabels {
	internal val cancelLabel: @Composable RowScope.() -> Unit = {
		Text("Cancel", color = Moss.ink2)
	}

	internal val saveLabel: @Composable RowScope.() -> Unit = {
		Text("Save", color = Moss.accent)
	}

	internal val okLabel: @Composable RowScope.() -> Unit = {
		Text("OK", color = Moss.accent)
	}

	/**
	 * No RowScope receiver here, so it fits plain composable slots such as a dialog title.
	 */
	internal val cannotRemoveTitle: @Composable () -> Unit = {
		Text("Can't remove this server", color = Moss.ink)
	}

	internal val addLabel: @Composable RowScope.() -> Unit = {
		Text("+", color = Moss.accent, fontSize = 24.sp)
	}
}
