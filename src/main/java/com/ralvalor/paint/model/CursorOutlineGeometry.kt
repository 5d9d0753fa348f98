package com.ralvalor.paint.model

/**
 * Pure geometry for the brush cursor's size outline.
 */
object CursorOutlineGeometry {

    /** The smallest visible outline (never disappears, even at a tiny brush size). */
    const val MIN_RADIUS_PX = 2f

    /**
     * Screen-px radius of the cursor outline.
     *
     * - [brushSizePx]: the brush's diameter, in pixels.
     * - [viewScale]: the canvas zoom factor.
     * - [sizeFraction]: the engaged-size fraction (clamped to 0-1).
     * - [reflectsActualSize]: when `false`, the outline stays the full brush size regardless of
     *   [sizeFraction].
     *
     * Never collapses below [MIN_RADIUS_PX]. Defends against a junk [sizeFraction]/[viewScale]
     * (`NaN`/`Infinity`) to avoid propagating a non-finite radius.
     */
    fun outlineRadius(
        brushSizePx: Float,
        viewScale: Float,
        sizeFraction: Float,
        reflectsActualSize: Boolean,
    ): Float {
        // A non-finite brush size is nonsense — collapse to the minimum instead of propagating it.
        if (!brushSizePx.isFinite() || brushSizePx <= 0f) return MIN_RADIUS_PX
        // A bad scale becomes a tiny one, which in practice drops the radius to MIN_RADIUS_PX.
        val safeScale = if (viewScale.isFinite() && viewScale > 0f) viewScale else 0.001f
        val fraction =
            if (reflectsActualSize && sizeFraction.isFinite()) sizeFraction.coerceIn(0f, 1f)
            else 1f
        // Halving the diameter gives the radius; e.g. a 40 px brush at scale 2 with fraction 0.5
        // gives 20 screen px.
        return (brushSizePx * safeScale * 0.5f * fraction).coerceAtLeast(MIN_RADIUS_PX)
    }
}
