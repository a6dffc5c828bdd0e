/*
 * Fixed colors for the app: dark paper and card backgrounds, light ink shades, greens and clay
 * tones.
 */
package la.sideka.naastenka

import androidx.compose.ui.graphics.Color

/** The app's color palette. */
object Moss {
    /**
     * Each value is 0xAARRGGBB with full alpha.
     */
    val moss = Color(0xFF3E5A23)
    val top = Color(0xFF4E7029)
    val deep = Color(0xFF1B2410)
    val clay = Color(0xFF8F4230)
    val clayLift = Color(0xFFE3A88F)
    val accent = Color(0xFFD98A6F)
    val paper = Color(0xFF10130C)
    val card = Color(0xFF191D13)
    val ink = Color(0xFFF1F4EC)
    val ink2 = Color(0xFFAEB5A4)
    val ink3 = Color(0xFF7E8476)
}
