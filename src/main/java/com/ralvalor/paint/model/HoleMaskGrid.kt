/*
 * Builds a binary mask from an alpha buffer and answers point and rectangle queries on it. build
 * marks each pixel within margin pixels of a nonzero alpha pixel in both axes, which gives a
 * square neighborhood, writes that mask back into alpha as 0 or 0xFF, and packs it into 64-bit row
 * words. fromBits then counts the set pixels in each cell-by-cell block and builds two summed-area
 * tables, one of cells with any set pixel and one of fully set cells. anyInRect answers from the
 * first table alone at cell precision, while anyExact narrows down to single pixels.
 */
package com.ralvalor.paint.model

import java.util.Arrays

/**
 * Instances come only from build, empty and EMPTY; bits keeps wordsPerRow longs per row, and both
 * tables hold (cellsW + 1) * (cellsH + 1) entries with a zero first row and column.
 */
class HoleMaskGrid private constructor(
    val width: Int,
    val height: Int,
    val cell: Int,
    private val bits: LongArray,
    private val wordsPerRow: Int,
    private val cellsW: Int,
    private val cellsH: Int,
    private val anySat: IntArray,
    private val fullSat: IntArray,
    val holePixels: Long,
) {
    val isEmpty: Boolean get() = holePixels == 0L

    /**
     * Multiplies in Long so a large width * height cannot overflow; for example, 100 set pixels in
     * a 20x20 grid give 0.25.
     */
    val coverage: Float
        get() = if (width > 0 && height > 0) {
            (holePixels.toDouble() / (width.toLong() * height)).toFloat()
        } else {
            0f
        }

    fun isHole(x: Int, y: Int): Boolean {
        // This early return also keeps grids from empty(), whose bits array has no words, from
        // being indexed.
        if (holePixels == 0L) return false
        if (x < 0 || y < 0 || x >= width || y >= height) return false
        // Column x is bit (x and 63) of word (x ushr 6); for example, x = 70 reads bit 6 of the
        // row's second word.
        val word = bits[y * wordsPerRow + (x ushr 6)]
        return (word ushr (x and 63)) and 1L != 0L
    }

    // Sum over cells [c0, c1) x [r0, r1) using a summed-area table of (cellsW + 1) columns.
    private fun satSum(sat: IntArray, c0: Int, r0: Int, c1: Int, r1: Int): Int {
        // Entry (r, c) counts the cells in rows below r and columns below c, so four corners give
        // any block by inclusion-exclusion.
        val stride = cellsW + 1
        val r0Base = r0 * stride
        val r1Base = r1 * stride
        return sat[r1Base + c1] - sat[r0Base + c1] - sat[r1Base + c0] + sat[r0Base + c0]
    }

    /**
     * Takes the half-open rect [l, r) x [t, b), clipped to the grid, and answers only at cell
     * precision: it returns true when a touched cell holds hole pixels, even if they all lie
     * outside the rect.
     */
    fun anyInRect(l: Int, t: Int, r: Int, b: Int): Boolean {
        if (holePixels == 0L) return false
        val left = maxOf(l, 0)
        val top = maxOf(t, 0)
        val right = minOf(r, width)
        val bottom = minOf(b, height)
        if (left >= right || top >= bottom) return false
        val c0 = left / cell
        val r0 = top / cell
        // Gives the exclusive index after the last touched cell; with cell 8 and right 16, (15 /
        // 8) + 1 = 2 covers cells 0 and 1.
        val c1 = (right - 1) / cell + 1
        val r1 = (bottom - 1) / cell + 1
        return satSum(anySat, c0, r0, c1, r1) > 0
    }

    /**
     * Gives the exact pixel answer for the same clipped half-open rect, rejecting first through
     * the coarse cell test.
     */
    fun anyExact(l: Int, t: Int, r: Int, b: Int): Boolean {
        if (holePixels == 0L) return false
        val left = maxOf(l, 0)
        val top = maxOf(t, 0)
        val right = minOf(r, width)
        val bottom = minOf(b, height)
        if (left >= right || top >= bottom) return false
        val c0 = left / cell
        val r0 = top / cell
        val c1 = (right - 1) / cell + 1
        val r1 = (bottom - 1) / cell + 1
        if (satSum(anySat, c0, r0, c1, r1) == 0) return false
        // Cells lying fully inside the rect: any fully covered one answers immediately.
        val fc0 = (left + cell - 1) / cell
        val fr0 = (top + cell - 1) / cell
        // Rounding the starts up and the ends down keeps only whole cells; with left 3, right 20
        // and cell 8, fc0 = 1 and fc1 = 2, so only pixels 8 to 15 count.
        val fc1 = right / cell
        val fr1 = bottom / cell
        // A fully set cell inside the rect proves a hole pixel there, and the guard skips rects
        // too small to contain a whole cell.
        if (fc0 < fc1 && fr0 < fr1 && satSum(fullSat, fc0, fr0, fc1, fr1) > 0) return true
        for (rr in r0 until r1) {
            for (cc in c0 until c1) {
                if (satSum(anySat, cc, rr, cc + 1, rr + 1) == 0) continue
                // Each touched cell overlaps the rect in at least one pixel, and a full cell has
                // every pixel set.
                if (satSum(fullSat, cc, rr, cc + 1, rr + 1) > 0) return true
                // Clips the cell to the rect, so that only the overlapping rows and columns are
                // scanned bit by bit.
                val x0 = maxOf(left, cc * cell)
                val x1 = minOf(right, cc * cell + cell)
                val y0 = maxOf(top, rr * cell)
                val y1 = minOf(bottom, rr * cell + cell)
                for (y in y0 until y1) {
                    if (rowAny(y, x0, x1)) return true
                }
            }
        }
        return false
    }

    /**
     * Tests the pixels [x0, x1) of row y one word at a time, taking at most the rest of the
     * current word in each step.
     */
    private fun rowAny(y: Int, x0: Int, x1: Int): Boolean {
        val rowBase = y * wordsPerRow
        var x = x0
        while (x < x1) {
            val word = x ushr 6
            val bit = x and 63
            val take = minOf(64 - bit, x1 - x)
            // A shift by 64 in Kotlin shifts by 0, which would give a zero mask; for example, x =
            // 60 and x1 = 70 give bits 60 to 63 first, then mask 0x3F in the next word.
            val mask = if (take == 64) -1L else {
                (((1L shl take) - 1L)) shl bit
            }
            if (bits[rowBase + word] and mask != 0L) return true
            x += take
        }
        return false
    }

    companion object {
        /**
         * Default side of a cell in pixels and default dilation margin in pixels.
         */
        const val DEFAULT_CELL = 8
        const val DEFAULT_MARGIN = 2

        /**
         * A zero-size grid that queries reject through holePixels before any table is read.
         */
        val EMPTY = HoleMaskGrid(
            width = 0, height = 0, cell = DEFAULT_CELL,
            bits = LongArray(0), wordsPerRow = 0,
            cellsW = 0, cellsH = 0,
            anySat = IntArray(1), fullSat = IntArray(1),
            holePixels = 0L,
        )

        /**
         * Keeps the dimensions and zero-filled tables but stores no bit words, which the
         * holePixels guards depend on.
         */
        private fun empty(width: Int, height: Int, cell: Int): HoleMaskGrid {
            val cw = (width + cell - 1) / cell
            val ch = (height + cell - 1) / cell
            val satSize = (cw + 1) * (ch + 1)
            return HoleMaskGrid(
                width = width, height = height, cell = cell,
                bits = LongArray(0), wordsPerRow = 0,
                cellsW = cw, cellsH = ch,
                anySat = IntArray(satSize), fullSat = IntArray(satSize),
                holePixels = 0L,
            )
        }

        /**
         * alpha is row-major with stride bytes per row and is overwritten in place with the final
         * mask; a negative margin acts as 0.
         */
        fun build(
            alpha: ByteArray,
            stride: Int,
            width: Int,
            height: Int,
            margin: Int = DEFAULT_MARGIN,
            cell: Int = DEFAULT_CELL,
        ): HoleMaskGrid {
            require(width >= 0 && height >= 0 && stride >= width && cell > 0)
            if (width == 0 || height == 0) return EMPTY
            val ct = margin.coerceAtLeast(0)
            // Horizontal dilation by the margin, scanning each row forwards and backwards.
            val rowsHit = ByteArray(width * height)
            var anyHit = false
            for (y in 0 until height) {
                val ay = y * stride
                val ry = y * width
                // The half-range sentinel keeps x - lastOpaque from overflowing while it stays far
                // above ct.
                var lastOpaque = Int.MIN_VALUE / 2
                for (x in 0 until width) {
                    // With ct = 2 and one opaque pixel at x = 5, the forward pass marks 5 to 7 and
                    // the backward pass marks 3 to 5.
                    if (alpha[ay + x] != 0.toByte()) lastOpaque = x
                    if (x - lastOpaque <= ct) rowsHit[ry + x] = 1
                }
                if (lastOpaque != Int.MIN_VALUE / 2) anyHit = true
                var nextOpaque = Int.MAX_VALUE / 2
                for (x in width - 1 downTo 0) {
                    if (alpha[ay + x] != 0.toByte()) nextOpaque = x
                    if (nextOpaque - x <= ct) rowsHit[ry + x] = 1
                }
            }
            // Without any opaque pixel, it clears the first width bytes of every row and returns a
            // hole-free grid of the same size.
            if (!anyHit) {
                for (y in 0 until height) {
                    val ay = y * stride
                    Arrays.fill(alpha, ay, ay + width, 0.toByte())
                }
                return empty(width, height, cell)
            }

            // Vertical dilation; writes the final mask into both the bit grid and alpha.
            val wordsPerRow = (width + 63) ushr 6
            val bits = LongArray(wordsPerRow * height)
            var count = 0L
            for (y in 0 until height) {
                // Clips the vertical window to the grid, so each pixel reads at most 2 * ct + 1
                // rows of rowsHit.
                val y0 = maxOf(0, y - ct)
                val y1 = minOf(height - 1, y + ct)
                val ay = y * stride
                val rowBase = y * wordsPerRow
                for (x in 0 until width) {
                    var inside = false
                    var yy = y0
                    while (yy <= y1) {
                        if (rowsHit[yy * width + x] != 0.toByte()) { inside = true; break }
                        yy++
                    }
                    if (inside) {
                        bits[rowBase + (x ushr 6)] = bits[rowBase + (x ushr 6)] or (1L shl (x and 63))
                        count++
                        alpha[ay + x] = 0xFF.toByte()
                    } else {
                        // Bytes past width in each stride row are left untouched.
                        alpha[ay + x] = 0
                    }
                }
            }
            return fromBits(bits, wordsPerRow, width, height, cell, count)
        }

        /**
         * count must equal the number of set bits, since it becomes holePixels.
         */
        private fun fromBits(
            bits: LongArray,
            wordsPerRow: Int,
            width: Int,
            height: Int,
            cell: Int,
            count: Long,
        ): HoleMaskGrid {
            val cw = (width + cell - 1) / cell
            val ch = (height + cell - 1) / cell
            val counts = IntArray(cw * ch)
            for (y in 0 until height) {
                val rowBase = y * wordsPerRow
                val cellRow = y / cell
                for (w in 0 until wordsPerRow) {
                    var word = bits[rowBase + w]
                    while (word != 0L) {
                        val tz = word.countTrailingZeroBits()
                        val x = (w shl 6) + tz
                        counts[cellRow * cw + (x / cell)]++
                        word = word and (word - 1)
                    }
                }
            }
            // Summed-area tables of cells with any hole pixel and of fully covered cells.
            val stride = cw + 1
            val anySat = IntArray(stride * (ch + 1))
            val fullSat = IntArray(stride * (ch + 1))
            for (cr in 0 until ch) {
                // Edge cells are clipped; with height 20 and cell 8, cell row 2 is 4 pixels tall,
                // so full means all of its clipped area.
                val cellH = minOf(cell, height - cr * cell)
                var rowAny = 0
                var rowFull = 0
                for (cc in 0 until cw) {
                    val cellW = minOf(cell, width - cc * cell)
                    val cnt = counts[cr * cw + cc]
                    if (cnt > 0) rowAny++
                    if (cnt == cellW * cellH) rowFull++
                    anySat[(cr + 1) * stride + cc + 1] = anySat[cr * stride + cc + 1] + rowAny
                    fullSat[(cr + 1) * stride + cc + 1] = fullSat[cr * stride + cc + 1] + rowFull
                }
            }
            return HoleMaskGrid(
                width = width, height = height, cell = cell,
                bits = bits, wordsPerRow = wordsPerRow,
                cellsW = cw, cellsH = ch,
                anySat = anySat, fullSat = fullSat,
                holePixels = count,
            )
        }
    }
}
