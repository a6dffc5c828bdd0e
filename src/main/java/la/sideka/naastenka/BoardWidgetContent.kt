/*
 * Holds fixed Glance composable lambdas: one draws a 32dp box with the refresh_bg drawable behind
 * it and centers a refresh icon inside, while two draw nothing.
 */
package la.sideka.naastenka

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.size
import androidx.glance.ImageProvider

internal val refreshButton: ( @Composable () -> Unit) =
    { Box(
        modifier = GlanceModifier.size(32.dp).background(
            ImageProvider(R.drawable.refresh_bg)),
        contentAlignment = Alignment.Center) {
        // Calls the icon lambda so the 18dp icon sits centered in the 32dp box, with a 7dp margin
        // on each side.
        refreshIcon()
    }
    }

/**
 * The content description gives accessibility services a spoken label for an icon that shows no
 * text.
 */
internal val refreshIcon: ( @Composable () -> Unit) =
    { Image(provider = ImageProvider(R.drawable.ic_refresh),
        contentDescription = "Refresh",
        modifier = GlanceModifier.size(18.dp))
    }

internal val listDividerContent: ( @Composable () -> Unit) = {}

internal val splitDividerContent: ( @Composable () -> Unit) = {}
