package la.sideka.naastenka

import androidx.glance.unit.ColorProvider

/** The widget's refresh button: clay [control] with an ink [face]. */
object Ink {
    val control = ColorProvider(R.color.clay)
    val face = ColorProvider(R.color.ink)
}
