package com.ralvalor.paint.model

/**
 * Geometry helper for the tiled display bitmap path.
 *
 * The display layer is split into a grid of [TILE]px tiles. This type only computes tile
 * bounds and which tiles intersect a dirty box; it does not manage bitmaps or allocations.
 */
class DisplayTileGrid(
    /** Logical canvas width in px. */
    val width: Int,
    /** Logical canvas height in px. */
    val height: Int,
    /** Tile edge in px. Must be positive. */
    val tileSize: Int = TILE,
) {

    init {
        require(tileSize > 0) { "tileSize must be positive" }
    }

    /**
     * Ceiling division: a width of 1025 with 512px tiles gives 3 columns, the last 1px wide. A
     * non-positive size gives 0, so tileCount is never negative.
     */
    val cols: Int = if (width > 0) (width + tileSize - 1) / tileSize else 0
    val rows: Int = if (height > 0) (height + tileSize - 1) / tileSize else 0

    val tileCount: Int get() = cols * rows
    val isEmpty: Boolean get() = tileCount == 0

    /** Top-left x (px) of tile column [tx] in full-canvas coordinates. */
    fun tileLeft(tx: Int): Int = tx * tileSize
    fun tileTop(ty: Int): Int = ty * tileSize

    /** Width/height (px) of tile column/row [tx]/[ty] (last may be narrower). */
    fun tileWidth(tx: Int): Int = (width - tx * tileSize).coerceAtMost(tileSize)
    /**
     * This is only meaningful for an in-range index. Past the last row the result is zero or
     * negative.
     */
    fun tileHeight(ty: Int): Int = (height - ty * tileSize).coerceAtMost(tileSize)

    /** Flat index of tile (tx, ty). */
    fun tileIndex(tx: Int, ty: Int): Int = ty * cols + tx

    fun contains(tx: Int, ty: Int): Boolean = tx in 0 until cols && ty in 0 until rows

    /**
     * Flat tile index containing global canvas point ([x], [y]), or -1 if outside the canvas.
     * Uses floor mapping so interior edges belong to exactly one tile.
     */
    fun tileIndexAt(x: Int, y: Int): Int {
        // The bounds check has to come first. Integer division truncates toward zero, so x = -5
        // would otherwise map to column 0.
        if (x < 0 || y < 0 || x >= width || y >= height) return -1
        return tileIndex(x / tileSize, y / tileSize)
    }

    /**
     * Writes the canvas rectangle of tile ([tx], [ty]) into [out] as `[left, top, right, bottom]`.
     * An out-of-range tile yields all zeros. Avoids per-frame allocations during drawing.
     */
    fun tileRectInto(tx: Int, ty: Int, out: IntArray) {
        if (!contains(tx, ty)) {
            // An all-zero rect has right == left, so it has no area.
            out[0] = 0; out[1] = 0; out[2] = 0; out[3] = 0
            return
        }
        out[0] = tileLeft(tx)
        out[1] = tileTop(ty)
        out[2] = out[0] + tileWidth(tx)
        out[3] = out[1] + tileHeight(ty)
    }

    /** Allocating convenience wrapper around [tileRectInto]. */
    fun tileRect(tx: Int, ty: Int): IntArray {
        val out = IntArray(4)
        tileRectInto(tx, ty, out)
        return out
    }

    /**
     * Collect tile coordinates whose rect intersects the full-canvas dirty rect
     * ([left], [top], [right], [bottom]) (right/bottom exclusive) into [out]
     * as packed (tx, ty) int pairs. Returns the number of tiles written.
     */
    fun tilesIntersecting(
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        out: IntArray,
    ): Int {
        if (right <= left || bottom <= top || isEmpty) return 0
        val l = left.coerceAtLeast(0)
        val t = top.coerceAtLeast(0)
        val r = right.coerceAtMost(width)
        val b = bottom.coerceAtMost(height)
        // After clamping to the canvas, a dirty rect lying wholly outside it comes out empty.
        if (r <= l || b <= t) return 0
        val tx0 = l / tileSize
        val ty0 = t / tileSize
        // Right and bottom are exclusive, hence the -1. For example, r = 1024 gives tx1 = 1, not
        // 2.
        val tx1 = (r - 1) / tileSize
        val ty1 = (b - 1) / tileSize
        var n = 0
        // Tiles are written row by row. [out] needs room for 2 ints per tile in the range, and 2 *
        // tileCount is always enough.
        for (ty in ty0..ty1) {
            for (tx in tx0..tx1) {
                out[n * 2] = tx
                out[n * 2 + 1] = ty
                n++
            }
        }
        return n
    }

    companion object {
        /** Side of square tile bitmaps (px). */
        const val TILE = 512

        /**
         * True iff the tiled display path should be used: the render size is non-empty and
         * matches the core size, no animation is playing, no replay page is active, and the
         * full ARGB bitmap (4 bytes per pixel) is not classified as large.
         */
        fun shouldUse(
            renderW: Int,
            renderH: Int,
            coreW: Int,
            coreH: Int,
            animationPlaying: Boolean,
            replayPage: Boolean,
        ): Boolean {
            if (renderW <= 0 || renderH <= 0 || renderW != coreW || renderH != coreH) return false
            if (animationPlaying || replayPage) return false
            // The product is computed in Long because 50000 * 50000 * 4 would overflow Int.
            return !LargeBitmapTilingPolicy.isLargeBitmap(renderW.toLong() * renderH * 4L)
        }
    }
}
