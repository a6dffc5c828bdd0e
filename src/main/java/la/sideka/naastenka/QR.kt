package la.sideka.naastenka

import android.graphics.Bitmap
import android.graphics.Color

// QR code generator for byte-mode payloads at version 10 (57×57 modules) with a four-module
// quiet zone, error correction level M (up to 213 bytes) or L (up to 271 bytes).
// Self-contained — no library.
object QR {
    private const val SIZE = 57 // version 10: 17 + 4·10 modules

    // RS block layout and format bits (mask 0) per EC level for version 10
    private val M = Level(0b101010000010010, 26, intArrayOf(43, 43, 43, 43, 44))
    private val L = Level(0b111011111000100, 18, intArrayOf(68, 68, 69, 69))

    /** Renders [text] as a black-on-white QR bitmap, or null if it doesn't fit. */
    fun bitmap(text: String, side: Int = 640): Bitmap? {
        val modules = encode(text) ?: return null
        val total = SIZE + 8 // four-module quiet zone on every side
        // Integer scale, so the image is 65·scale pixels square rather than exactly side: 640
        // gives scale 9 and 585 px. Scale never drops below 1, so small sides still give 65 px.
        val scale = (side / total).coerceAtLeast(1)
        val px = total * scale
        // pixel buffer, one row at a time
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val row = IntArray(px)
        for (py in 0 until px) {
            // Subtracting 4 shifts into the quiet zone; anything outside 0..56 stays white.
            val my = py / scale - 4
            for (px2 in 0 until px) {
                val mx = px2 / scale - 4
                row[px2] = if (my in 0 until SIZE && mx in 0 until SIZE && modules[my][mx])
                    Color.BLACK else Color.WHITE
            }
            bmp.setPixels(row, 0, px, 0, py, px, 1)
        }
        return bmp
    }

    /** [modules][row][col], true = dark; null when the payload exceeds even L capacity. */
    fun encode(text: String): Array<BooleanArray>? {
        // Characters outside Latin-1 are replaced rather than rejected.
        val bytes = text.toByteArray(Charsets.ISO_8859_1)
        // M is tried first, so the stronger correction is used whenever the payload fits.
        val level = listOf(M, L).firstOrNull { bytes.size <= it.capacity } ?: return null

        // byte-mode encoding + terminator + padding to the level's data-codeword capacity
        val bits = ArrayList<Boolean>(level.data * 8)
        fun put(value: Int, n: Int) { for (i in n - 1 downTo 0) bits.add((value shr i) and 1 == 1) }
        put(0b0100, 4)                       // byte-mode indicator
        put(bytes.size, 16)                  // count: 16 bits at version 10+
        for (b in bytes) put(b.toInt() and 0xFF, 8)
        // The terminator shrinks, possibly to zero, when fewer than four bits remain; 213 bytes
        // under M leave exactly 4.
        put(0, minOf(4, level.data * 8 - bits.size)) // terminator
        while (bits.size % 8 != 0) bits.add(false)
        val code = ByteArray(level.data)
        for (i in bits.indices) if (bits[i]) code[i / 8] = (code[i / 8].toInt() or (0x80 shr (i % 8))).toByte()
        var pad = 0xEC.toByte()
        var k = bits.size / 8
        // Remaining codewords alternate 0xEC, 0x11.
        while (k < code.size) { code[k] = pad; pad = if (pad == 0xEC.toByte()) 0x11 else 0xEC.toByte(); k++ }

        // split into blocks, compute each block's EC, interleave
        val dataBlocks = ArrayList<ByteArray>(level.blocks.size)
        var off = 0
        for (len in level.blocks) { dataBlocks.add(code.copyOfRange(off, off + len)); off += len }
        val ecBlocks = dataBlocks.map { reedSolomon(it, level.ec) }
        val stream = ArrayList<Byte>(346)
        // Column-wise interleave; the longer blocks' last byte comes after the shorter blocks run
        // out.
        for (i in 0 until level.blocks.max()) for (bl in dataBlocks) if (i < bl.size) stream.add(bl[i])
        for (i in 0 until level.ec) for (bl in ecBlocks) stream.add(bl[i])
        // Version 10 always totals 346 codewords: M 216 + 5·26, L 274 + 4·18.
        check(stream.size == 346)

        val m = Array(SIZE) { BooleanArray(SIZE) }
        val reserved = Array(SIZE) { BooleanArray(SIZE) }
        placeFunctionPatterns(m, reserved)
        placeData(m, reserved, stream.toByteArray())
        applyMask(m, reserved)
        // Format and version go into reserved modules, which the mask left untouched.
        placeFormat(m, level.format)
        placeVersion(m)
        return m
    }

    // Reed–Solomon over GF(256), generator roots α^0..α^(n-1) (α^8 ≡ 0x11D — QR's field)
    private val EXP = IntArray(512); private val LOG = IntArray(256)
    /**
     * EXP is doubled to 512 entries so LOG sums up to 508 need no mod 255.
     */
    private fun mul(a: Int, b: Int): Int = if (a == 0 || b == 0) 0 else EXP[LOG[a] + LOG[b]]

    init {
        var x = 1
        for (i in 0 until 255) { EXP[i] = x; LOG[x] = i; x = x shl 1; if (x >= 256) x = x xor 0x11D }
        for (i in 255 until 512) EXP[i] = EXP[i - 255]
    }

    /**
     * Returns the remainder of data·x^ecLen divided by ∏(x − α^i), i = 0..ecLen−1; subtraction is
     * XOR in GF(256).
     */
    private fun reedSolomon(data: ByteArray, ecLen: Int): ByteArray {
        var poly = intArrayOf(1) // highest power first
        for (i in 0 until ecLen) {
            val next = IntArray(poly.size + 1)
            for (j in poly.indices) {
                next[j] = next[j] xor poly[j]              // · x
                next[j + 1] = next[j + 1] xor mul(poly[j], EXP[i]) // · α^i
            }
            poly = next
        }
        val res = IntArray(ecLen)
        for (b in data) {
            val factor = (b.toInt() and 0xFF) xor res[0]
            for (i in 0 until ecLen - 1) res[i] = res[i + 1]
            res[ecLen - 1] = 0
            // Shift-register division; poly[0] is always 1 and is skipped.
            for (i in 0 until ecLen) res[i] = res[i] xor mul(poly[i + 1], factor)
        }
        return ByteArray(ecLen) { res[it].toByte() }
    }

    private fun finder(m: Array<BooleanArray>, r: Array<BooleanArray>, ox: Int, oy: Int) {
        // 7×7 finder plus a one-module light separator ring, clipped at the symbol edge.
        for (dy in -1..7) for (dx in -1..7) {
            val x = ox + dx; val y = oy + dy
            if (x !in 0 until SIZE || y !in 0 until SIZE) continue
            r[y][x] = true
            // Chebyshev distance from the centre: 0–1 dark core, 2 light ring, 3 dark border, 4
            // separator.
            val d = maxOf(Math.abs(dx - 3), Math.abs(dy - 3))
            m[y][x] = d != 2 && d <= 3
        }
    }

    private fun placeFunctionPatterns(m: Array<BooleanArray>, r: Array<BooleanArray>) {
        // 50 = SIZE − 7, placing finders at the top-right and bottom-left corners.
        finder(m, r, 0, 0); finder(m, r, 50, 0); finder(m, r, 0, 50)
        for (i in 0 until SIZE) {
            // Timing on row and column 6, dark at even indices, skipping modules finders already
            // reserved.
            if (!r[6][i]) { m[6][i] = i % 2 == 0; r[6][i] = true }
            if (!r[i][6]) { m[i][6] = i % 2 == 0; r[i][6] = true }
        }
        val centers = intArrayOf(6, 28, 50)
        for (cy in centers) for (cx in centers) {
            // These three positions would overlap finders.
            if ((cx == 6 && cy == 6) || (cx == 6 && cy == 50) || (cx == 50 && cy == 6)) continue
            for (dy in -2..2) for (dx in -2..2) {
                r[cy + dy][cx + dx] = true
                m[cy + dy][cx + dx] = maxOf(Math.abs(dx), Math.abs(dy)) != 1
            }
        }
        // Index 6 belongs to the timing pattern.
        for (i in 0..8) { if (i != 6) { r[8][i] = true; r[i][8] = true } }
        for (i in 0..7) { r[8][56 - i] = true; r[56 - i][8] = true }
        m[49][8] = true; r[49][8] = true // dark module
        // reserve the two version-info blocks
        for (i in 0..5) for (j in 0..2) { r[i][46 + j] = true; r[46 + j][i] = true }
    }

    private fun placeData(m: Array<BooleanArray>, r: Array<BooleanArray>, data: ByteArray) {
        val totalBits = data.size * 8
        var bitIndex = 0
        var col = 56
        var up = true
        // Two-column strips from the right, alternating up and down, skipping reserved modules.
        while (col > 0) {
            // Column 6 is vertical timing, so strips left of it shift by one.
            if (col == 6) col--
            val rows = if (up) (56 downTo 0) else (0..56)
            for (row in rows) for (c in col downTo col - 1) {
                if (r[row][c]) continue
                // Bits past the end of the stream are written light.
                val bit = if (bitIndex < totalBits)
                    (data[bitIndex / 8].toInt() and 0xFF shr (7 - bitIndex % 8)) and 1 == 1 else false
                m[row][c] = bit
                bitIndex++
            }
            up = !up
            col -= 2
        }
    }

    /**
     * Fixed mask 0, matching the format bits in Level.
     */
    private fun applyMask(m: Array<BooleanArray>, r: Array<BooleanArray>) {
        for (y in 0 until SIZE) for (x in 0 until SIZE)
            if (!r[y][x] && (x + y) % 2 == 0) m[y][x] = !m[y][x]
    }

    private fun placeFormat(m: Array<BooleanArray>, format: Int) {
        // two copies, per the spec's ordering
        fun bit(i: Int) = (format shr i) and 1 == 1
        for (i in 0..5) m[8][i] = bit(14 - i) // row 8, left
        m[8][7] = bit(8); m[8][8] = bit(7); m[7][8] = bit(6) // (8,7),(8,8),(7,8)
        for (i in 0..5) m[5 - i][8] = bit(5 - i) // col 8, top: bit n at row n for bits 5..0
        // Stops at row 50, leaving the dark module at row 49 intact.
        for (i in 0..6) m[56 - i][8] = bit(14 - i) // bits 14..8 at rows 56..50
        for (i in 7..14) m[8][49 + i - 7] = bit(14 - i) // bits 7..0 along row 8 right side
    }

    private fun placeVersion(m: Array<BooleanArray>) {
        val versionInfo = 42195 // version 10 with its BCH(18,6) check bits
        for (i in 0 until 18) {
            val bit = (versionInfo shr i) and 1 == 1
            // Bit i goes to row i/3, column 46 + i%3, mirrored into the bottom-left block.
            val a = 46 + i % 3; val b = i / 3
            m[b][a] = bit; m[a][b] = bit
        }
    }

    /**
     * ec is EC codewords per block; blocks holds data codewords per block.
     */
    private class Level(val format: Int, val ec: Int, val blocks: IntArray) {
        val data = blocks.sum()
        /**
         * M: (216·8 − 20)/8 = 213 bytes; L: (274·8 − 20)/8 = 271.
         */
        val capacity = (data * 8 - 20) / 8 // -4 mode bits, -16 count bits
    }
}
