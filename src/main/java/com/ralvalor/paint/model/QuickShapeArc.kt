/*
 * Detects circular arcs in quick-shape strokes. `through` builds an arc from three points via
 * their circumcenter. `fit` gets a candidate from the first, middle and last samples, or in
 * relaxed mode from a least-squares circle projected back to three points. It then checks every
 * sample's radial error, any backtracking, the traversed angle and the drawn length against that
 * candidate. `positiveSweep` normalises angles into [0, 2π).
 */
package com.ralvalor.paint.model

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

/** Circular arc detector for quick shapes. */
object QuickShapeArc {
    /**
     * Returns the circular arc through [a], [b] and [c] (centre at their circumcenter),
     * or null when the points are degenerate or the arc is out of range.
     */
    fun through(
        a: Point2D,
        b: Point2D,
        c: Point2D,
    ): QuickShapeResult? {
        if (!listOf(a, b, c).all { it.x.isFinite() && it.y.isFinite() }) {
            return null
        }
        // Coordinates are taken relative to a, so the circumcenter comes out as an offset (ux, uy)
        // from a.
        val bx = (b.x - a.x).toDouble()
        val by = (b.y - a.y).toDouble()
        val cx = (c.x - a.x).toDouble()
        val cy = (c.y - a.y).toDouble()
        val scale = maxOf(hypot(bx, by), hypot(cx, cy))
        val cross = bx * cy - by * cx
        // Refuses points spread less than 0.001 apart, or near-collinear ones; at scale 10 the
        // cross product must reach at least 0.1.
        if (scale < 1.0e-3 || abs(cross) < scale * scale * 1.0e-3) return null
        val d = 2.0 * cross
        val bLen = bx * bx + by * by
        val cLen = cx * cx + cy * cy
        // For b=(2,0) and c=(0,2): cross=4, d=8, ux=uy=1, so the centre is at (1,1) and the radius
        // is √2.
        val ux = (cy * bLen - by * cLen) / d
        val uy = (bx * cLen - cx * bLen) / d
        val radius = hypot(ux, uy).takeIf { it in 1.0..100_000.0 } ?: return null
        val center = Point2D((a.x + ux).toFloat(), (a.y + uy).toFloat())
        // Angles of b and c are measured counterclockwise from a's angle. In the example, b lands
        // at π/2 and c at 3π/2.
        val theta0 = atan2(-uy, -ux)
        val theta1 = atan2(by - uy, bx - ux).positiveSweep(theta0)
        val theta2 = atan2(cy - uy, cx - ux).positiveSweep(theta0)
        // If b comes before c, the sweep is positive (3π/2 in the example); otherwise it is theta2
        // − 2π, which is negative.
        val direction = if (theta1 < theta2) 1.0 else -1.0
        val signedSweep = if (direction > 0) theta2 else theta2 - 2.0 * PI
        if (abs(signedSweep) < PI / 12.0 || abs(signedSweep) > 5.811946409141117) return null
        return QuickShapeResult(
            type = QuickShapeType.ARC,
            points = listOf(a, b, c),
            center = center,
            radiusX = radius.toFloat(),
            radiusY = radius.toFloat(),
            arcStartRad = theta0.toFloat(),
            arcSweepRad = signedSweep.toFloat(),
        )
    }

    /**
     * Fits an arc to [points] and validates it against the drawn [length];
     * [relaxed] uses a least-squares fit with looser tolerances.
     */
    fun fit(
        points: List<Point2D>,
        length: Float,
        relaxed: Boolean = false,
    ): QuickShapeResult? {
        if (points.size < 6) return null
        // Strict mode builds the arc from the first, middle and last samples.
        val shape = (if (relaxed) leastSquares(points) else through(points.first(), points[points.size / 2], points.last()))
            ?: return null
        // The minimum sweep is stricter here than in through, and the upper limit is tighter.
        if (abs(shape.arcSweepRad) < (if (relaxed) PI / 6.0 else PI / 4.0) ||
            abs(shape.arcSweepRad) > 5.654866776461628
        ) {
            return null
        }
        var sumSquares = 0.0
        var reversal = 0f
        var traversed = 0f
        val direction = sign(shape.arcSweepRad)
        var previousAngle = atan2(
            (points[0].y - shape.center.y).toDouble(),
            (points[0].x - shape.center.x).toDouble(),
        ).toFloat()
        for (index in points.indices) {
            val point = points[index]
            // Relative radial error: a sample 10.5 from the centre on a radius-10 arc gives 0.05,
            // which passes the strict limit of 0.08.
            val error = abs(
                hypot(
                    (point.x - shape.center.x).toDouble(),
                    (point.y - shape.center.y).toDouble(),
                ).toFloat() / shape.radiusX - 1f,
            )
            if (!error.isFinite() || error > if (relaxed) 0.18f else 0.08f) return null
            sumSquares += error * error
            val angle = atan2(
                (point.y - shape.center.y).toDouble(),
                (point.x - shape.center.x).toDouble(),
            ).toFloat()
            if (index > 0) {
                val deltaCarrier = (angle - previousAngle).toDouble()
                // Wraps each angle step into (−π, π] and multiplies it by the direction, so
                // forward progress is positive; negative steps add to reversal.
                val delta = atan2(sin(deltaCarrier).toFloat(), cos(deltaCarrier).toFloat()) * direction
                traversed += delta
                if (delta < 0f) reversal -= delta
            }
            previousAngle = angle
        }
        // Rejects the candidate on excessive RMS radial error, too much backtracking, or a
        // traversed angle that differs from the sweep.
        if (sqrt(sumSquares / points.size) > (if (relaxed) 0.075 else 0.035) ||
            reversal > (if (relaxed) 0.18f else 0.08f) ||
            abs(traversed - abs(shape.arcSweepRad)) > 0.08f
        ) {
            return null
        }
        // Compares the drawn length with the arc length r·|sweep|. For radius 50 and sweep π/2
        // (about 78.5), strict mode accepts lengths from about 72.3 to 84.8.
        if (length / (shape.radiusX * abs(shape.arcSweepRad)) !in (if (relaxed) 0.8f..1.3f else 0.92f..1.08f)) {
            return null
        }
        return shape
    }

    /**
     * Algebraic circle fit around the centroid that solves a 2×2 linear system for the centre
     * offset (xc, yc).
     */
    private fun leastSquares(points: List<Point2D>): QuickShapeResult? {
        val mx = points.sumOf { it.x.toDouble() } / points.size
        val my = points.sumOf { it.y.toDouble() } / points.size
        var a = 0.0
        var b = 0.0
        var c = 0.0
        var e = 0.0
        var f = 0.0
        points.forEach { point ->
            val x = point.x - mx
            val y = point.y - my
            val z = x * x + y * y
            a += x * x
            b += y * y
            c += x * y
            e += x * z
            f += y * z
        }
        val d = a * b - c * c
        // A near-zero determinant relative to the spread, as with collinear samples, gives no
        // circle.
        if (d <= (a + b) * (a + b) * 1.0e-6) return null
        val xc = (b * e - c * f) / (2.0 * d)
        val yc = (a * f - c * e) / (2.0 * d)
        val rr = sqrt((a + b) / points.size + xc * xc + yc * yc)
        if (rr !in 1.0..100_000.0) return null
        val center = Point2D((mx + xc).toFloat(), (my + yc).toFloat())

        // Projects a sample radially onto the fitted circle.
        fun project(point: Point2D): Point2D {
            val angle = atan2((point.y - center.y).toDouble(), (point.x - center.x).toDouble())
                .toFloat()
            return center
                .plus(Point2D(cos(angle) * rr.toFloat(), rr.toFloat() * sin(angle)))
        }
        // Re-projecting three samples onto the circle lets through produce the result, so relaxed
        // arcs share its form and range checks.
        return through(project(points.first()), project(points[points.size / 2]), project(points.last()))
    }

    private fun Double.positiveSweep(start: Double): Double {
        // Kotlin's % keeps the dividend's sign, so 2π is added and the remainder taken again to
        // stay non-negative.
        val value = (this - start) % (2.0 * PI)
        return (value + 2.0 * PI) % (2.0 * PI)
    }
}
