package la.sideka.naastenka

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Held once in this object, so every caller shares the same lambda instead of creating one per
 * composition.
 */
internal object ComposableSingletonsSettingsKt {
	internal val `lambda$953570343`: @Composable RowScope.() -> Unit = {
		Text("Cancel", color = Moss.ink2)
	}

	internal val `lambda$-773574619`: @Composable RowScope.() -> Unit = {
		Text("Save", color = Moss.accent)
	}

	internal val `lambda$679494874`: @Composable RowScope.() -> Unit = {
		Text("OK", color = Moss.accent)
	}

	/**
	 * Unlike the others, no RowScope receiver, so it needs plain composable slots.
	 */
	internal val `lambda$1809323635`: @Composable () -> Unit = {
		Text("Can't remove this server", color = Moss.ink)
	}

	internal val `lambda$-1798647825`: @Composable RowScope.() -> Unit = {
		Text("+", color = Moss.accent, fontSize = 24.sp)
	}
}
