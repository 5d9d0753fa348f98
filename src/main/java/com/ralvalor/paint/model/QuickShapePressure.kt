package com.ralvalor.paint.model

/**
 * Pressure for a quick shape's replayed stroke. Samples are six floats each
 * (x, y, pressure, tiltX, tiltY, 0), as [QuickShapeStrokeCapture] stores them.
 */
object QuickShapePressure {
    /** Mean pressure of [samples], or 1 when there are none. */
    fun average(samples: FloatArray): Float {
        val n = samples.size / 6
        if (n == 0) return 1f
        var sum = 0f
        for (i in 0 until n) sum += samples[i * 6 + 2]
        return sum / n
    }

    /**
     * Samples along [edited]'s outline every [QuickShapeReplay.STEP_PX]; each takes the pressure and
     * tilt of the original sample at the same fraction of the stroke.
     */
    fun stroke(original: FloatArray, recognized: QuickShapeResult, edited: QuickShapeResult): FloatArray {
        val outline = QuickShapeGeometry.outline(edited)
        val n = original.size / 6
        if (outline.size < 2 || n == 0) return FloatArray(0)
        val total = ShapeSnapGeometry.polylineLength(outline, false)
        val count = ((total / QuickShapeReplay.STEP_PX).toInt() + 1).coerceIn(2, QuickShapeReplay.MAX_SAMPLES * 4)
        val pts = ShapeSnapGeometry.samplePolyline(outline, count, false)
        val out = FloatArray(pts.size * 6)
        pts.forEachIndexed { i, p ->
            val src = ((i.toFloat() / (pts.size - 1).coerceAtLeast(1)) * (n - 1)).toInt().coerceIn(0, n - 1) * 6
            out[i * 6] = p.x
            out[i * 6 + 1] = p.y
            out[i * 6 + 2] = original[src + 2]
            out[i * 6 + 3] = original[src + 3]
            out[i * 6 + 4] = original[src + 4]
        }
        return out
    }
}
