/*
 * Shared tuning values for snap candidates: ring gap and duplicate ratios are fractions of
 * perimeter, plus sample counts and minimum extent.
 */
package com.ralvalor.paint.model

object ShapeSnapConstants {
    const val HALF: Float = 0.5f
    const val UNIT: Float = 1f
    const val RING_GAP_RATIO: Float = 0.3f
    const val RING_DUPLICATE_RATIO: Float = 0.02f
    val POLYGON_SIDES: IntRange = 3..8
    const val ELLIPSE_SEGMENTS: Int = 64
    const val ARC_SEGMENTS: Int = 40
    const val MIN_EXTENT: Float = 1e-4f
}
