/*
 * Rebuilds a shape from the four corners QuickShapeGeometry reports. The parallelogram target
 * keeps three corners and stores them as eight quad points. The rectangle and square targets
 * become a centre, half sizes and the angle of the first edge; every target clears contourCurved.
 */
package com.ralvalor.paint.model

import kotlin.math.atan2

/** Turns a rectangle or four-sided shape into a parallelogram, rectangle or square. */
object QuickShapeConversions {
    enum class Target { PARALLELOGRAM, RECTANGLE, SQUARE }

    fun convert(shape: QuickShapeResult, target: Target): QuickShapeResult {
        val c = QuickShapeGeometry.cornersOf(shape)
        if (c.size != 4) return shape
        val center = ShapeSnapGeometry.centroid(c)
        return when (target) {
            Target.PARALLELOGRAM -> {
                // The first three corners stay; the fourth completes the parallelogram.
                val p = listOf(c[0], c[1], c[2], c[0] + c[2] - c[1])
                shape.copy(type = QuickShapeType.QUADRILATERAL, points = QuickShapeGeometry.quadPoints(p),
                    center = ShapeSnapGeometry.centroid(p), contourCurved = false)
            }
            Target.RECTANGLE, Target.SQUARE -> {
                val e = c[1] - c[0]
                // Half width is the mean of the two edge lengths, halved: edges of 10 and 12 give
                // hw = 22 / 4 = 5.5.
                var hw = (QuickShapeGeometry.hypotOf(c[1] - c[0]) + QuickShapeGeometry.hypotOf(c[2] - c[3])) / 4f
                var hh = (QuickShapeGeometry.hypotOf(c[3] - c[0]) + QuickShapeGeometry.hypotOf(c[2] - c[1])) / 4f
                // A square takes the larger half size on both axes.
                if (target == Target.SQUARE) { hw = maxOf(hw, hh); hh = hw }
                shape.copy(type = QuickShapeType.RECTANGLE, points = emptyList(), center = center,
                    radiusX = hw, radiusY = hh, rotationRad = atan2(e.y, e.x), contourCurved = false)
            }
        }
    }
}
