package com.ralvalor.paint.model

import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Pure geometry helpers for Shape Snap, built on [Point2D] and [RotatedFrame].
 */
object ShapeSnapGeometry {

    // -- RDP ---------------------------------------------------------------

    /** Iterative Douglas-Peucker. Returns the kept subset of [points]. */
    fun rdp(points: List<Point2D>, epsilon: Float): List<Point2D> {
        val n = points.size
        // Two or fewer points have nothing to drop, and a non-positive epsilon keeps every point.
        if (n <= 2 || epsilon <= 0f) return points
        // Endpoints are always kept. Each stack entry is an inclusive index range whose two ends
        // are already kept.
        val keep = BooleanArray(n).also { it[0] = true; it[n - 1] = true }
        val stack = ArrayDeque<IntArray>()
        stack.addLast(intArrayOf(0, n - 1))
        while (stack.isNotEmpty()) {
            val s = stack.removeLast()
            val start = s[0]; val end = s[1]
            if (end <= start + 1) continue
            var maxD = -1f; var maxI = -1
            val a = points[start]; val b = points[end]
            // index-based: avoids allocating a sublist slice per segment
            for (k in start + 1 until end) {
                val d = perpendicularDistance(points[k], a, b)
                if (d > maxD) { maxD = d; maxI = k }
            }
            // Strictly greater, so a point exactly epsilon away is dropped. The split point is the
            // shared end of both halves, so it is never tested again.
            if (maxI >= 0 && maxD > epsilon) {
                keep[maxI] = true
                stack.addLast(intArrayOf(start, maxI))
                stack.addLast(intArrayOf(maxI, end))
            }
        }
        return points.filterIndexed { i, _ -> keep[i] }
    }

    /** Multi-scale RDP: walks epsilon upward until ≤ [maxVertices] remain. */
    fun multiScaleRdp(
        points: List<Point2D>,
        eps0: Float = 1f,
        step: Float = 2f,
        epsMax: Float = 128f,
        maxVertices: Int = 64,
    ): List<Point2D> {
        var eps = eps0
        var result = rdp(points, eps)
        // Epsilon grows linearly: the defaults try 1, 3, 5 … 127, 129, which is at most 65 passes.
        // The last pass can overshoot epsMax by up to step, and the result may still exceed
        // maxVertices.
        while (eps < epsMax && result.size > maxVertices) {
            eps += step
            result = rdp(points, eps)
        }
        return result
    }

    /**
     * Distance to segment ab, not to the infinite line, because t is clamped. Example: a=(0,0),
     * b=(10,0), p=(15,3) gives t=1 and hypot(5,3)≈5.83, not 3.
     */
    fun perpendicularDistance(p: Point2D, a: Point2D, b: Point2D): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len2 = dx * dx + dy * dy
        // When a and b coincide, fall back to point distance rather than divide by zero.
        if (len2 < 1e-6f) return p.distanceTo(a)
        val t = (((p.x - a.x) * dx + (p.y - a.y) * dy) / len2).coerceIn(0f, 1f)
        val cx = a.x + t * dx
        val cy = a.y + t * dy
        return hypot((p.x - cx).toDouble(), (p.y - cy).toDouble()).toFloat()
    }

    // -- Convex hull ----------------------------------------------------------

    /**
     * Graham scan: starts from the lowest point (smallest y, then x), sorts the
     * rest by polar angle around it (ties by distance) and returns the convex
     * hull, O(n log n). Used for rotated-bbox fitting.
     */
    fun grahamScan(points: List<Point2D>): List<Point2D> {
        // Two or fewer points are returned as given, duplicates included.
        if (points.size <= 2) return points
        // With lowest y first and then lowest x, every other point lies at an angle in [0, π)
        // around the pivot, so atan2 never wraps.
        val sorted = points.sortedWith(compareBy({ it.y }, { it.x }))
        val start = sorted[0]
        val rest = sorted.drop(1).sortedWith { a, b ->
            val byAngle = atan2((a.y - start.y).toDouble(), (a.x - start.x).toDouble())
                .compareTo(atan2((b.y - start.y).toDouble(), (b.x - start.x).toDouble()))
            // Equal angles sort nearest first, so the farthest collinear point is the one left on
            // the hull.
            if (byAngle != 0) byAngle
            else start.distanceTo(a).compareTo(start.distanceTo(b))
        }
        val hull = ArrayList<Point2D>(sorted.size)
        hull.add(start)
        for (p in rest) {
            // Pops on cross <= 0, which drops collinear points and duplicates; all-collinear input
            // collapses to two points.
            while (hull.size >= 2 &&
                cross(hull[hull.size - 2], hull[hull.size - 1], p) <= 0f
            ) {
                hull.removeAt(hull.size - 1)
            }
            hull.add(p)
        }
        return hull
    }

    /**
     * Positive for a counter-clockwise turn o→a→b in a y-up frame, and zero when the points are
     * collinear.
     */
    private fun cross(o: Point2D, a: Point2D, b: Point2D): Float =
        (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)

    // -- Minimum-area rotated bounding box (hull-edge sweep) ------------------

    /**
     * Tightest axis-frame over [points]: one edge of the minimum-area frame
     * lies collinear with a hull edge, so sweep every hull-edge orientation
     * and keep the smallest rotated bbox area. O(n^2) candidate evaluations
     * worst-case.
     */
    fun tightestFrame(points: List<Point2D>): RotatedFrame {
        val hull = grahamScan(points)
        if (hull.size < 2) return RotatedFrame.invalid()
        // Reached only from collinear or two-point input. This gives a zero-width frame along the
        // segment, and coincident points give invalid.
        if (hull.size == 2) {
            val a = hull[0]; val b = hull[1]
            val len = a.distanceTo(b)
            if (len <= 1e-6f) return RotatedFrame.invalid()
            return RotatedFrame(
                center = Point2D((a.x + b.x) / 2f, (a.y + b.y) / 2f),
                halfWidth = len / 2f, halfHeight = 0f,
                angleRad = atan2((b.y - a.y).toDouble(), (b.x - a.x).toDouble()).toFloat(),
            )
        }

        var best: RotatedFrame? = null
        var bestArea = Float.MAX_VALUE
        val n = hull.size
        for (i in 0 until n) {
            val a = hull[i]; val b = hull[(i + 1) % n]
            val ex = b.x - a.x; val ey = b.y - a.y
            val elen = hypot(ex.toDouble(), ey.toDouble()).toFloat()
            if (elen <= 1e-6f) continue
            val ux = ex / elen; val uy = ey / elen  // edge direction (u)
            var minU = Float.MAX_VALUE; var maxU = -Float.MAX_VALUE
            var minV = Float.MAX_VALUE; var maxV = -Float.MAX_VALUE
            for (p in hull) {
                // Projections use world coordinates, so the extents are offsets from the origin
                // along u and v.
                val u = p.x * ux + p.y * uy         // project onto u
                val v = -p.x * uy + p.y * ux        // project onto v = u rotated 90°
                if (u < minU) minU = u
                if (u > maxU) maxU = u
                if (v < minV) minV = v
                if (v > maxV) maxV = v
            }
            val wU = maxU - minU
            val hV = maxV - minV
            val area = wU * hV
            // Strict <, so on equal areas the earliest hull edge wins.
            if (area < bestArea) {
                bestArea = area
                val cu = (minU + maxU) / 2f; val cv = (minV + maxV) / 2f
                // Example: u=(0,1) gives v=-x, so cv=-xmid and cx=-cv=xmid, cy=cu.
                val cx = cu * ux - cv * uy       // rotate (cu,cv) back into world
                val cy = cu * uy + cv * ux
                val angle = atan2(uy.toDouble(), ux.toDouble()).toFloat()
                // halfL is always the longer side — tie/orientation convention:
                // when wU >= hV, the long axis is u; otherwise the long axis is
                // perpendicular to the chosen u-edge, so flip angle by π/2.
                if (wU >= hV) {
                    best = RotatedFrame(
                        Point2D(cx, cy), halfWidth = wU / 2f, halfHeight = hV / 2f,
                        angleRad = normalizeAngle(angle),
                    )
                } else {
                    best = RotatedFrame(
                        Point2D(cx, cy), halfWidth = hV / 2f, halfHeight = wU / 2f,
                        angleRad = normalizeAngle(angle + (Math.PI / 2f).toFloat()),
                    )
                }
            }
        }
        // Null only when every hull edge is shorter than 1e-6.
        return best ?: RotatedFrame.invalid()
    }

    // -- Misc -------------------------------------------------------------

    /** Total length of an open polyline; [closed] adds the last-to-first segment. */
    fun polylineLength(poly: List<Point2D>, closed: Boolean): Float {
        if (poly.size < 2) return 0f
        var sum = 0f
        for (i in 1 until poly.size) sum += poly[i - 1].distanceTo(poly[i])
        return if (closed) sum + poly[poly.size - 1].distanceTo(poly[0]) else sum
    }

    /**
     * Resample a polyline into exactly [count] points spaced evenly by arc
     * length.
     */
    fun samplePolyline(poly: List<Point2D>, count: Int, closed: Boolean): List<Point2D> {
        if (poly.isEmpty()) return emptyList()
        // A single point, or count <= 1, yields just the first point.
        if (poly.size == 1 || count <= 1) return listOf(poly[0])
        val closedLen = polylineLength(poly, closed)
        // Zero total length: count copies of the first point.
        if (closedLen <= 1e-6f) return List(count) { poly[0] }

        val result = ArrayList<Point2D>(count)
        var segIndex = 0
        var segStart = 0f
        val segCount = if (closed) poly.size else poly.size - 1
        // walk segments by accumulated arc length; on a closed polygon the
        // last segment wraps back to the first point
        var segLen = poly[0].distanceTo(poly[1 % poly.size])
        for (i in 0 until count) {
            // Targets run from 0 to the full length inclusive, so on a closed polyline the first
            // and last samples both land on poly[0]. Example: open (0,0),(10,0),(10,10) with count
            // 3 has length 20, and targets 0, 10, 20 give the three vertices.
            val target = closedLen * i / (count - 1)
            // Never steps past the last segment; a target beyond it is clamped by t. Zero-length
            // segments are stepped over.
            while (segIndex < segCount - 1 && segStart + segLen < target) {
                segStart += segLen
                segIndex++
                segLen = poly[segIndex].distanceTo(poly[(segIndex + 1) % poly.size])
            }
            val a = poly[segIndex]
            val b = poly[(segIndex + 1) % poly.size]
            val t = if (segLen <= 1e-6f) 0f else ((target - segStart) / segLen).coerceIn(0f, 1f)
            result.add(Point2D(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t))
        }
        return result
    }

    /**
     * Minimum distance from [p] to the nearest segment of a polyline;
     * [closed] also checks the last-to-first segment.
     */
    fun pointToPolylineDistance(p: Point2D, poly: List<Point2D>, closed: Boolean): Float {
        // An empty polyline gives MAX_VALUE, so any distance threshold test fails.
        if (poly.isEmpty()) return Float.MAX_VALUE
        if (poly.size == 1) return p.distanceTo(poly[0])
        var best = Float.MAX_VALUE
        for (i in 0 until poly.size - 1) {
            val d = perpendicularDistance(p, poly[i], poly[i + 1])
            if (d < best) best = d
        }
        if (closed) {
            val last = perpendicularDistance(p, poly[poly.size - 1], poly[0])
            if (last < best) best = last
        }
        return best
    }

    fun centroid(points: List<Point2D>): Point2D {
        // Empty input gives the origin. This is the vertex average, not the area centroid.
        if (points.isEmpty()) return Point2D(0f, 0f)
        var sx = 0f; var sy = 0f
        for (p in points) { sx += p.x; sy += p.y }
        return Point2D(sx / points.size, sy / points.size)
    }

    /** Unsigned area of the triangle (a,b,c) via the cross product. */
    fun triangleArea(a: Point2D, b: Point2D, c: Point2D): Float =
        kotlin.math.abs(cross(a, b, c)) / 2f

    fun isFinitePoint(p: Point2D): Boolean = p.x.isFinite() && p.y.isFinite()

    /** Collinearity test: triangle area / max-side² below [eps]. */
    fun isCollinear(a: Point2D, b: Point2D, c: Point2D, eps: Float = 1e-5f): Boolean {
        val maxSide = maxOf(a.distanceTo(b), b.distanceTo(c), c.distanceTo(a))
        if (maxSide <= 1e-6f) return true
        // Dividing by max side squared makes the test scale-free. Example: (0,0),(10,0),(5,0.001)
        // gives area 0.005 over 100 = 5e-5, which is not below 1e-5.
        val areaNorm = triangleArea(a, b, c) / (maxSide * maxSide)
        return areaNorm < eps
    }

    /** Normalize an angle to (-π, π]. */
    fun normalizeAngle(rad: Float): Float {
        var r = rad
        val PI = Math.PI.toFloat()
        while (r <= -Math.PI) r += 2f * PI
        while (r > Math.PI) r -= 2f * PI
        return r
    }
}
