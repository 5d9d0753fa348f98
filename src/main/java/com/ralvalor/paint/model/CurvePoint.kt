package com.ralvalor.paint.model

/** A control point in a curve's unit space: both axes normalized 0-1. */
data class CurvePoint(val x: Float, val y: Float) {
    /**
     * Out-of-range or NaN coordinates throw IllegalArgumentException when the point is
     * constructed.
     */
    init {
        require(x in 0f..1f && y in 0f..1f) {
            "CurvePoint coordinates must be within [0, 1], got x=$x, y=$y"
        }
    }
    companion object {
        /** Builds a point with both axes clamped to 0-1, so it always passes the range check. */
        fun of(x: Float, y: Float) = CurvePoint(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f))
    }
}
