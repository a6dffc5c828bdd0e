package la.sideka.naastenka

import android.graphics.Paint
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Fitting board widget text into its cell, measured with StaticLayout.
 */
object Fit {
    /** Height in dp taken from the headline's box in a split board. */
    const val META_DP = 16f

    /** Readability floor for the note text. */
    const val FLOOR = 7f

    /** Largest text size in sp. */
    const val CEILING = 160f

    /** Measurement safety: fill at most this share of the box, so the font rounding edge always lands inside the budget. */
    private const val SLACK = 0.96f

    /** Maximum rendered lines for a list note when falling back to [FLOOR]. */
    const val LINE_CAP = 5

    /**
     * Only the newest list entry uses this weight. Other notes use 400 and headers 700, so each is
     * measured with the weight it renders at.
     */
    private const val NOTE_WEIGHT = 500 // FontWeight.Medium

    private fun paint(sp: Float, scale: Scale, weight: Int): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = scale.textPx(sp)
            typeface = Typeface.create(Typeface.DEFAULT, weight, false)
        }

    private fun layout(text: String, paint: TextPaint, width: Float): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width.toInt().coerceAtLeast(1)).build()

    /** Widest whitespace-separated word. */
    private fun widestWord(text: String, paint: TextPaint): Float =
        text.split(Regex("\\s+")).fold(0f) { acc, w -> maxOf(acc, paint.measureText(w)) }

    /**
     * One line measured at a width where "x" never wraps.
     */
    private fun lineHeight(paint: TextPaint): Float =
        layout("x", paint, 10_000f).height.toFloat()

    /**
     * The largest sp in [FLOOR, min(limit, CEILING)] satisfying [fits] (composition must be monotonic), in 0.5 steps.
     *
     * @returns null when [fits] fails even at [FLOOR]; callers then truncate.
     */
    private fun largest(limit: Float, fits: (Float) -> Boolean): Float? {
        // A limit below FLOOR is raised to FLOOR, so the search range is never empty.
        val hi = max(FLOOR, min(limit, CEILING))
        if (fits(hi)) return hi
        if (!fits(FLOOR)) return null
        var lo = FLOOR
        var high = hi
        // Bisection depends on fits being monotonic. The result is floored to a 0.5 step, e.g. lo
        // 12.37 gives 12.0.
        while (high - lo > 0.5f) {
            val mid = (lo + high) / 2f
            if (fits(mid)) lo = mid else high = mid
        }
        return max(FLOOR, floor(lo * 2f) / 2f)
    }

    /** Text cut to at most [lines] lines by measurement, ellipsis-terminated. */
    fun truncate(text: String, paint: TextPaint, width: Float, lines: Int): String {
        val lay = layout(text, paint, width)
        if (lay.lineCount <= lines) return text
        var cut = lay.getLineEnd((lines - 1).coerceAtLeast(0))
        while (true) {
            // never split a surrogate pair: a lone high surrogate paints tofu
            if (cut in 1 until text.length && text[cut].isLowSurrogate()) cut--
            val head = text.substring(0, cut.coerceAtLeast(0)).trimEnd()
            val result = head.trimEnd(',', '.', ';', ':', '-', '\u2014').trimEnd() + "\u2026"
            // the measured ellipsis can be wider than the glyphs it replaced:
            // step back at most 14 chars to a word boundary, else one char, until it fits the lines
            if (cut <= 1 || layout(result, paint, width).lineCount <= lines) return result
            // The search starts at cut - 2 so a space right before the cut is not picked again.
            val sp = text.lastIndexOf(' ', cut - 2)
            cut = if (sp > 0 && cut - sp <= 14) sp else cut - 1
        }
    }

    /** The largest size the note fits at, down to [FLOOR]; below that it is truncated at [FLOOR]. */
    fun single(text: String, widthDp: Float, heightDp: Float, scale: Scale): FittedNote {
        val w = scale.px(widthDp)
        val h = scale.px(heightDp)
        // Degenerate boxes return the whole text at FLOOR without measuring it.
        if (w <= 1f || h <= 1f) return FittedNote(FLOOR, text)
        // The sp value is capped by the box height in dp.
        val given = largest(heightDp) { sp ->
            val p = paint(sp, scale, NOTE_WEIGHT)
            // The widest-word check keeps a single word from being broken across lines.
            widestWord(text, p) <= w && layout(text, p, w).height <= h * SLACK
        }
        if (given != null) return FittedNote(given, text)
        val fallback = paint(FLOOR, scale, NOTE_WEIGHT)
        // At least one line is kept even when one line overflows the box.
        val lines = max(1, floor((h * SLACK) / lineHeight(fallback)).toInt())
        return FittedNote(FLOOR, truncate(text, fallback, w, lines))
    }

    /** The header row of a list entry: short author name, short time, and the reactions when there are any. */
    fun header(note: Note, limit: Int = 14, now: Long = System.currentTimeMillis()): String =
        Repo.shortName(note.author, limit) + " \u00b7 " + Repo.short(note.at, now) +
            if (note.reactions.isEmpty()) "" else " \u00b7 " + note.reactionLine

    private fun listHeaderPaint(scale: Scale, sp: Float): TextPaint =
        paint(max(FLOOR, sp * 0.72f), scale, 700)

    private fun listNotePaint(scale: Scale, newestFirst: Boolean, sp: Float, index: Int): TextPaint =
        paint(sp, scale, if (newestFirst && index == 0) NOTE_WEIGHT else 400)

    private fun listGap(scale: Scale, sp: Float): Float = scale.px(sp * 0.6f + 1f)

    /**
     * Fits all notes at the largest size up to [limit]. When even [FLOOR] is too large, shows as many entries as fit
     * at [FLOOR], each cut to at most [LINE_CAP] lines, and counts the rest as hidden.
     */
    fun list(
        notes: List<Note>,
        firstIsNewest: Boolean,
        widthDp: Float,
        heightDp: Float,
        scale: Scale,
        limit: Float = CEILING,
    ): FittedList {
        val w = scale.px(widthDp)
        val h = scale.px(heightDp)
        // hidden counts every note, so a box too small to draw shows them all as hidden.
        if (notes.isEmpty() || w <= 1f || h <= 1f) return FittedList(FLOOR, emptyList(), notes.size)
        val headers = notes.map(::header)
        val available = h * SLACK

        fun used(sp: Float, take: Int): Float {
            val hp = listHeaderPaint(scale, sp)
            val hh = lineHeight(hp)
            var y = 0f
            for (i in 0 until take) {
                val np = listNotePaint(scale, firstIsNewest, sp, i)
                if (i > 0) y += listGap(scale, sp)
                y += hh + layout(notes[i].text, np, w).height
            }
            return y
        }

        // Each prefix is checked, so the last pass measures the full stack.
        val sp = largest(min(limit, heightDp)) { candidate ->
            for (n in notes.indices) {
                val np = listNotePaint(scale, firstIsNewest, candidate, n)
                if (widestWord(notes[n].text, np) > w) return@largest false
                if (used(candidate, n + 1) > available) return@largest false
            }
            true
        }
        if (sp != null) {
            val entries = notes.mapIndexed { i, note ->
                FittedEntry(headers[i], note.text, firstIsNewest && i == 0)
            }
            return FittedList(sp, entries, 0)
        }
        // size fallback: whole entries at the floor size, the last shown one truncated inside its own budget
        val headerH = lineHeight(listHeaderPaint(scale, FLOOR))
        val entries = mutableListOf<FittedEntry>()
        var y = 0f
        for (i in notes.indices) {
            val np = listNotePaint(scale, firstIsNewest, FLOOR, i)
            val lineH = lineHeight(np)
            val start = y + (if (i > 0) listGap(scale, FLOOR) else 0f) + headerH
            val fit = floor((available - start) / lineH).toInt()
            // The first entry may show one line. Later entries need two or more after their
            // header, or they are left hidden.
            if (fit < (if (i == 0) 1 else 2)) break
            val total = max(1, layout(notes[i].text, np, w).lineCount)
            val cap = min(total, LINE_CAP)
            val lines = min(cap, fit)
            val text = if (lines < total) truncate(notes[i].text, np, w, lines) else notes[i].text
            entries += FittedEntry(headers[i], text, firstIsNewest && i == 0)
            y = start + lines * lineH
            // Nothing is shown after a truncated entry.
            if (lines < cap) break // the rest is counted in hidden, not shown too short to read
        }
        return FittedList(FLOOR, entries, notes.size - entries.size)
    }

    /** Headline on the left, the remaining notes as a list on the right, split 1.3 : 1. */
    fun split(notes: List<Note>, widthDp: Float, heightDp: Float, scale: Scale): FittedSplit {
        val pad = if (widthDp < 200f) 5f else 8f
        val usable = widthDp - 2 * pad - 1f
        // Example: widthDp 300 gives pad 8, usable 283, leftW 159 and rightW 124.
        val leftW = floor(usable * 1.3f / 2.3f)
        val rightW = usable - leftW
        // The headline gives up META_DP of height. With no notes it fits an empty string.
        val headline = single(notes.firstOrNull()?.text ?: "", leftW, heightDp - META_DP, scale)
        // The list size is capped at 70% of the headline size, so the list never outgrows the
        // headline.
        val feed = list(notes.drop(1), false, rightW, heightDp, scale, max(FLOOR, headline.sp * 0.7f))
        return FittedSplit(headline, leftW, rightW, pad, feed)
    }

    /** All notes as one list, the first marked as the newest. */
    fun feed(notes: List<Note>, widthDp: Float, heightDp: Float, scale: Scale): FittedList =
        list(notes, firstIsNewest = true, widthDp, heightDp, scale)

    /** Measurement inputs of a composition host: pixels per dp and the font scaling the composition will apply. density decides the pixel measures below, fontScale decides sp measures. */
    class Scale(val density: Float, val fontScale: Float) {
        fun px(dp: Float): Float = dp * density
        // Example: 12 sp at density 2.75 and fontScale 1.3 is 42.9 px.
        fun textPx(sp: Float): Float = sp * density * fontScale
    }
}
