/*
 * Builds replay samples for an edited QuickShape as a flat array of six-float records. It rejects
 * bad input and outlines with non-finite points, then takes pressure from
 * QuickShapePressure.stroke. Pressure can be flattened to the stroke's average, and oversized
 * results are thinned while outline vertices are kept.
 */
package com.ralvalor.paint.model

/** Generated replay samples for recognized QuickShape geometry. */
object QuickShapeReplay {
    const val MAX_SAMPLES = 8_192
    const val STEP_PX = 4f

    /** @return samples, or empty when the input or the outline is unusable. */
    fun samples(
        original: FloatArray,
        edited: QuickShapeResult,
        perPointPressure: Boolean,
        recognized: QuickShapeResult,
    ): FloatArray {
        // At least two whole records are needed; a partial record is rejected.
        if (original.size < 12 ||
            original.size % 6 != 0
        ) {
            return FloatArray(0)
        }
        val outline = QuickShapeGeometry.outline(edited)
        if (outline.size < 2) return FloatArray(0)
        // NaN and infinite coordinates fall outside this range, so they yield empty output.
        if (outline.any { it.x !in -Float.MAX_VALUE..Float.MAX_VALUE || it.y !in -Float.MAX_VALUE..Float.MAX_VALUE }) {
            return FloatArray(0)
        }

        var pressure = QuickShapePressure.stroke(original, recognized, edited)
        if (pressure.size < 12) return FloatArray(0)

        if (!perPointPressure) {
            val avg = QuickShapePressure.average(original)
            // Copying lets the overwrite leave the array returned by stroke untouched.
            pressure = pressure.copyOf()
            for (i in 0 until pressure.size / 6) {
                pressure[i * 6 + 2] = avg
            }
        }

        if (pressure.size / 6 <= MAX_SAMPLES) return pressure
        return resamplePreservingCorners(pressure, outline, MAX_SAMPLES)
    }

    private fun resamplePreservingCorners(
        samples: FloatArray,
        outline: List<Point2D>,
        maxCount: Int,
    ): FloatArray {
        val count = samples.size / 6
        val corners = outline.map { Point2D(it.x, it.y) }.toSet()

        // Keep outline vertices and the last sample; downsample by the stride elsewhere.
        val stride = kotlin.math.ceil(count.toDouble() / maxCount).toInt().coerceAtLeast(1)
        val keep = mutableListOf<Int>()
        for (i in 0 until count) {
            val raw = i * 6
            // A sample counts as a vertex when both coordinates lie within 0.01 of one.
            val isCorner = corners.any {
                kotlin.math.abs(it.x - samples[raw]) < 0.01f && kotlin.math.abs(it.y - samples[raw + 1]) < 0.01f
            }
            if (isCorner || i % stride == 0 || i == count - 1) { keep += i }
        }

        val out = FloatArray(keep.size * 6)
        keep.forEachIndexed { dst, srcIdx ->
            val src = srcIdx * 6
            samples.copyInto(out, dst * 6, src, src + 6)
        }
        return out
    }
}
