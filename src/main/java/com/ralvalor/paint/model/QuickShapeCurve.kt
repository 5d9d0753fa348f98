/*
 * Fits one quadratic Bézier curve to a drawn stroke, and samples such a curve back into a
 * polyline. fit screens the stroke first: point count, finite values, chord length against the
 * bounding box, a bulge to one side only, and no sharp turns. It then alternates a least-squares
 * solve for the control point with moving each point to its nearest curve parameter. After that it
 * checks per-point and RMS error and compares the given length with the length of outline's
 * polyline. A result stores the point on the curve at t = 0.5 rather than the control point, and
 * outline rebuilds the control point from that three-point layout.
 */
package com.ralvalor.paint.model

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

internal object QuickShapeCurve {

    /**
     * Evaluates the quadratic Bézier from a to b with the given control point at t, using the
     * weights (1-t)², 2(1-t)t and t².
     */
    private fun at(a: Point2D, control: Point2D, b: Point2D, t: Float) =
        (a * ((1f - t) * (1f - t))) + (control * (2f * (1f - t) * t)) + (b * (t * t))

    fun outline(shape: QuickShapeResult): List<Point2D> {
        // Only the layout start, midpoint on the curve, end yields an outline.
        if (shape.points.size != 3) return emptyList()
        val p0 = shape.points[0]
        val anchor = shape.points[1]
        val p2 = shape.points[2]
        // The curve at t = 0.5 equals p0/4 + c/2 + p2/4, so the control point is twice that
        // midpoint minus the average of the endpoints.
        val c = (anchor * 2f) - ((p0 + p2) / 2f)
        // The control-polygon length is at least the curve length, so unclamped segments average
        // at most 4 units; for example, an estimate of 100 gives 25, then 26 segments.
        val estimate = p0.distanceTo(c) + c.distanceTo(p2)
        // Segment count is rounded up to an even number.
        val segments = ceil(estimate / 4f).toInt()
            .coerceIn(16, 2048)
            .let { (it + 1) / 2 * 2 }
        // Samples segments + 1 evenly spaced values of t, so both endpoints are included.
        return List(segments + 1) { index ->
            at(p0, c, p2, index.toFloat() / segments)
        }
    }

    fun fit(
        points: List<Point2D>,
        length: Float,
        relaxed: Boolean
    ): QuickShapeResult? {
        // Fewer than 16 points, or any NaN or infinite coordinate, rejects the stroke.
        if (points.size < 16) return null
        if (points.any { !it.x.isFinite() || !it.y.isFinite() }) return null
        val p0 = points.first()
        val p2 = points.last()
        val chord = p2 - p0
        val chordLength = hypot(chord.x, chord.y)
        val width = points.maxOf { it.x } - points.minOf { it.x }
        val height = points.maxOf { it.y } - points.minOf { it.y }
        val diagonal = hypot(width, height)
        // The stroke is rejected when its endpoints are close together relative to its extent
        // (chord under a quarter of the bounding-box diagonal) or when the box is under 2 units
        // across.
        if (chordLength < diagonal * 0.25f || diagonal < 2f) return null

        // Signed perpendicular distance of each point from the line through the endpoints: the 2D
        // cross product divided by the chord length, with the sign giving the side.
        val lineOffsets = points.map { point ->
            ((chord.x * (point.y - p0.y)) - (chord.y * (point.x - p0.x))) / chordLength
        }
        // Bulging more than 3.5% of the diagonal to both sides of the chord, as an S-shape does,
        // rejects the stroke.
        if (lineOffsets.max() > diagonal * 0.035f &&
            lineOffsets.min() < -diagonal * 0.035f
        ) {
            return null
        }
        // If every point stays within 3.5%, the stroke is too straight to count as a curve.
        if (lineOffsets.maxOf { abs(it) } < diagonal * 0.035f) return null

        var reversals = 0
        // Compares direction vectors over a window of about 4% of the points (at least 2) before
        // and after each index; a cosine below 0.3, a turn sharper than about 72 degrees, rejects
        // the stroke, and zero-length windows are skipped.
        val windowSize = max(2, points.size / 25)
        for (index in windowSize until points.size - windowSize) {
            val left = points[index] - points[index - windowSize]
            val right = points[index + windowSize] - points[index]
            val leftLength = hypot(left.x, left.y)
            val rightLength = hypot(right.x, right.y)
            if (leftLength * rightLength > 0.001f &&
                ((left.x * right.x + left.y * right.y) / (leftLength * rightLength)) < 0.3f
            ) {
                reversals++
            }
        }
        if (reversals > 0) return null

        // Parameters start uniform by index, and the endpoints keep 0 and 1 throughout.
        val normalized = FloatArray(points.size) { index ->
            index.toFloat() / (points.size - 1)
        }
        var control = (p0 + p2) / 2f
        repeat(4) {
            // Least-squares control point for the current parameterization.
            var numeratorX = 0.0
            var numeratorY = 0.0
            var denominator = 0.0
            // With the endpoints fixed, each interior residual should equal weight × control, so
            // the best control is Σ(residual·weight) / Σweight².
            for (index in 1 until points.lastIndex) {
                val t = normalized[index]
                val mt = 1f - t
                val weight = 2f * mt * t
                val residual = points[index] - (p0 * (mt * mt)) - (p2 * (t * t))
                numeratorX += residual.x * weight
                numeratorY += residual.y * weight
                denominator += weight * weight
            }
            // A near-zero denominator, when every interior weight is tiny, would make the division
            // unstable.
            if (denominator < 0.001) return null
            control = Point2D(
                (numeratorX / denominator).toFloat(),
                (numeratorY / denominator).toFloat()
            )
            if (!control.x.isFinite() || !control.y.isFinite()) return null
            // Moves each interior point to a new t: a coarse scan over t = 0, 1/32, …, 1 finds the
            // nearest sample, then a ternary search refines within one step on either side.
            for (index in 1 until points.lastIndex) {
                var bestStep = 0
                var bestDistance = at(p0, control, p2, 0f).distanceTo(points[index])
                for (step in 1..32) {
                    val distance = at(
                        p0, control, p2,
                        step.toFloat() / 32
                    ).distanceTo(points[index])
                    if (bestDistance.compareTo(distance) > 0) {
                        bestDistance = distance
                        bestStep = step
                    }
                }
                var low = max(
                    0f,
                    (bestStep - 1).toFloat() / 32
                )
                var high = min(
                    1f,
                    (bestStep + 1).toFloat() / 32
                )
                // Ten ternary steps shrink the 2/32 bracket by (2/3)^10, to about 0.001 in t.
                repeat(10) {
                    val oneThird = (high - low) / 3f
                    val leftT = low + oneThird
                    val rightT = high - oneThird
                    if (at(p0, control, p2, leftT).distanceTo(points[index]) <
                        at(p0, control, p2, rightT).distanceTo(points[index])
                    ) {
                        high = rightT
                    } else {
                        low = leftT
                    }
                }
                normalized[index] = (low + high) / 2f
            }
        }

        var squaredError = 0.0
        var progressionReversal = 0f
        // Errors are fractions of the diagonal; relaxed mode raises the per-point limit from 8% to
        // 11% and the RMS limit from 4.5% to 6.5%.
        val tolerance = if (relaxed) 0.11f else 0.08f
        points.forEachIndexed { index, point ->
            val error = at(p0, control, p2, normalized[index]).distanceTo(point) / diagonal
            if (error > tolerance) return null
            squaredError += error * error
            // Adds up backward steps in t; more than 0.08 in total means the fitted order
            // disagrees with the point order.
            if (index > 0) progressionReversal += max(0f, normalized[index - 1] - normalized[index])
        }
        val rmse = sqrt(squaredError / points.size)
        val rmseTolerance = if (relaxed) 0.065 else 0.045
        if (rmse > rmseTolerance || progressionReversal > 0.08f) return null

        // points[1] holds the point on the curve at t = 0.5, which outline expects.
        val centroid = (p0 + at(p0, control, p2, 0.5f) + p2) / 3f
        val estimated = QuickShapeResult(
            type = QuickShapeType.CURVE,
            points = listOf(p0, at(p0, control, p2, 0.5f), p2),
            center = centroid
        )
        // In strict mode the ratio must lie in 0.85 to 1.2, so a fit whose outline is 100 units
        // long needs a given length of 85 to 120.
        val fittedLength = outline(estimated).zipWithNext()
            .sumOf { (a, b) -> a.distanceTo(b).toDouble() }
            .toFloat()
        val minimumRatio = if (relaxed) 0.8f else 0.85f
        val maximumRatio = if (relaxed) 1.35f else 1.2f
        val ratio = length / fittedLength
        return estimated.takeIf { ratio in minimumRatio..maximumRatio }
    }
}
