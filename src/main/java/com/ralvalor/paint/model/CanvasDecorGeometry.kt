package com.ralvalor.paint.model

/** Canvas visual decor helpers (testable, UI-free). */
object CanvasDecorGeometry {
    const val PIXEL_GRID_MIN_SCALE = 4f

    fun guidesVisible(guide: DrawingGuideConfig): Boolean = guide.mode != GuideMode.OFF

    /** Grid fades in between 4x–8x zoom; off below 4x. */
    fun pixelGridAlpha(scale: Float): Float {
        // The negated comparison also returns 0 for NaN, since any comparison with NaN is false.
        if (!(scale >= PIXEL_GRID_MIN_SCALE)) return 0f
        // Ramp over one more MIN_SCALE span: scale 6 gives t = (6-4)/4 = 0.5 and alpha 0.075;
        // scale 8 and above caps at 0.15.
        val t = ((scale - PIXEL_GRID_MIN_SCALE) / PIXEL_GRID_MIN_SCALE).coerceIn(0f, 1f)
        return 0.15f * t
    }

    /** Grid is drawn when enabled and zoom allows non-negligible opacity. */
    fun pixelGridDrawn(enabled: Boolean, scale: Float): Boolean =
        enabled && pixelGridAlpha(scale) > 0.01f

    /**
     * Number of grid lines [fillPixelGridLines] writes for a [gx0, gx1] x [gy0, gy1] range.
     */
    fun pixelGridLineCount(gx0: Int, gx1: Int, gy0: Int, gy1: Int): Int {
        // A reversed range counts as zero lines, matching the empty loops in fillPixelGridLines,
        // so buffer sizing never goes negative.
        val vertical = (gx1 - gx0 + 1).coerceAtLeast(0)
        val horizontal = (gy1 - gy0 + 1).coerceAtLeast(0)
        return vertical + horizontal
    }

    /**
     * Fill [out] with viewport-local grid-line endpoints. Buffer length must be at least
     * 4 * [pixelGridLineCount]. Returns the number of floats written.
     */
    fun fillPixelGridLines(
        out: FloatArray,
        gx0: Int,
        gx1: Int,
        gy0: Int,
        gy1: Int,
        halfW: Float,
        halfH: Float,
    ): Int {
        var i = 0
        val y0 = gy0 - halfH
        val y1 = gy1 - halfH
        for (gx in gx0..gx1) {
            // Subtracting the half extents puts the origin at the centre.
            val cx = gx - halfW
            out[i++] = cx
            out[i++] = y0
            out[i++] = cx
            out[i++] = y1
        }
        val x0 = gx0 - halfW
        val x1 = gx1 - halfW
        for (gy in gy0..gy1) {
            val cy = gy - halfH
            out[i++] = x0
            out[i++] = cy
            out[i++] = x1
            out[i++] = cy
        }
        return i
    }

    /** Prefer viewport-sized overlay buffer; fallback to document size when viewport unknown. */
    fun overlayBitmapSize(renderSize: Int, docSize: Int): Int {
        return if (renderSize > 0) renderSize else docSize
    }

    fun selectionOutlineVisible(hasSelection: Boolean, isTransform: Boolean, isSelecting: Boolean, selectionMode: Int): Boolean {
        return hasSelection && !isTransform && (!isSelecting || selectionMode != 0)
    }
}
