/*
 * Checks Fit's sizing on fixed boxes. A single note grows with its box and is cut with an ellipsis
 * at the floor size. A long list drops to the floor and counts what it leaves out. The split
 * divides the width and keeps its list smaller than the headline.
 */
package la.sideka.naastenka

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The rules by which Fit sizes widget text: one note, a list with its floor fallback, and the split. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FitTest {
    private val scale = Fit.Scale(2f, 1f)
    private val now = System.currentTimeMillis()
    private val long = "The boiler makes a knocking sound again every morning around six, please call the landlord. ".repeat(12)

    /**
     * Each later note is a minute older, so index 0 is the newest.
     */
    private fun notes(vararg texts: String) = texts.mapIndexed { i, t -> Note("Author$i", t, now - i * 60_000L) }

    @Test fun singleGrowsWithTheBoxAndTruncatesBelowTheFloor() {
        val smallBox = Fit.single("Rent is due", 100f, 40f, scale)
        val largeBox = Fit.single("Rent is due", 300f, 200f, scale)
        assertTrue("${smallBox.sp} vs ${largeBox.sp}", largeBox.sp > smallBox.sp)
        assertEquals("Rent is due", largeBox.text)

        // At 80 by 30 the long text does not fit even at FLOOR, so it is cut to a prefix that ends
        // in an ellipsis.
        val cut = Fit.single(long, 80f, 30f, scale)
        assertEquals(Fit.FLOOR, cut.sp)
        assertTrue(cut.text, cut.text.endsWith("…") && cut.text.length < long.length)
        assertTrue(cut.text, long.startsWith(cut.text.removeSuffix("…")))
    }

    @Test fun listFallsBackToTheFloorAndCountsTheHidden() {
        val many = notes(*Array(8) { "Note $it: $long".take(140) })
        val list = Fit.list(many, true, 140f, 90f, scale)
        assertEquals(Fit.FLOOR, list.sp)
        assertTrue(list.entries.toString(), list.entries.isNotEmpty() && list.hidden > 0)
        // Shown and hidden entries together account for every note.
        assertEquals(many.size, list.entries.size + list.hidden)
        list.entries.forEachIndexed { i, e ->
            assertTrue(e.text, many[i].text.startsWith(e.text.removeSuffix("…")))
            assertEquals(i == 0, e.newest)
        }
    }

    @Test fun splitWidthsAddUpAndTheListStaysBelowTheHeadline() {
        val board = notes("Who took the big pot from the shelf in the kitchen yesterday?", "ok", "yes")
        for (width in listOf(160f, 320f)) {
            val split = Fit.split(board, width, 200f, scale)
            // The two sides, two gutters and 1 more dp must add up to the full width, within
            // 0.001.
            assertEquals(width, split.leftWidthDp + split.rightWidthDp + 2 * split.gutterDp + 1f, 0.001f)
            assertTrue(split.leftWidthDp > split.rightWidthDp)
            assertEquals(listOf("ok", "yes"), split.right.entries.map { it.text })
            // The right list fitted alone at the same width must come out larger, so the split
            // caps its size.
            val uncapped = Fit.list(board.drop(1), false, split.rightWidthDp, 200f, scale)
            assertTrue("$width: ${split.right.sp} vs ${uncapped.sp}", split.right.sp < uncapped.sp)
            assertTrue("$width: ${split.right.sp} vs ${split.left.sp}", split.right.sp <= split.left.sp * 0.7f)
        }
    }
}
