/*
 * Turns one stroke into a list of shapes it might snap to: a best-fit line, the frame's rectangle
 * and inscribed ellipse, a polygon of three to eight sides, a convex quad from the simplified
 * stroke, and a circular arc. Each builder fits in document coordinates and maps only its finished
 * points through frame.toUnitBox, so fitting tolerances are in document units. The rectangle and
 * ellipse are always added. The other builders return null and are skipped when the stroke does
 * not fit them. Candidates always come out in the order line, rectangle, ellipse, polygon, quad,
 * arc.
 */
package com.ralvalor.paint.model

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Builds shape snap candidates for a stroke, with points normalized to the frame's unit box. */
object ShapeSnapCandidates {
    private const val EDGE_STRAIGHT_MAX_RATIO = 0.25f
    /**
     * Largest ratio of a start vertex's distance from the line through its two neighbours to the
     * length of that span for the vertex to count as lying on an edge and be dropped.
     */
    private const val CORNER_DEVIATION_RATIO = 0.08f

    fun generate(
        docStroke: List<Point2D>,
        docSimplified: List<Point2D>,
        frame: RotatedFrame,
    ): List<ShapeCandidate> {
        // Capacity eight is only a sizing hint, since each builder adds at most one candidate, six
        // in all.
        val candidates = ArrayList<ShapeCandidate>(8)
        val norm: (Point2D) -> Point2D = { p -> frame.toUnitBox(p) }

        // Line
        if (docStroke.size >= 2) {
            lineCandidate(docStroke, norm)?.let(candidates::add)
        }
        // Rectangle + ellipse
        candidates += ShapeCandidate(
            type = ShapeSnapCandidateType.RECTANGLE,
            normalizedPoints = frame.corners().map(norm),
            closed = true,
        )
        candidates += ShapeCandidate(
            type = ShapeSnapCandidateType.ELLIPSE,
            normalizedPoints = ellipseInFrame(frame).map(norm),
            closed = true,
            pinWidth = true,
        )
        // Polygon k=3..8
        bestPolygonFit(docStroke, frame)?.let { fit ->
            polygonCandidate(fit.vertices, fit.sides, norm)?.let(candidates::add)
        }
        // Quad from simplified
        quadCandidate(docSimplified, norm)?.let(candidates::add)
        // Arc
        if (docStroke.size >= 3) {
            // Three points are needed so the start, middle and end samples used for the circle are
            // distinct.
            arcCandidate(docStroke, norm)?.let(candidates::add)
        }
        return candidates
    }

    /**
     * Fits a segment along the stroke's principal axis: it takes the mean point and the second
     * moments, turns them into an axis angle, and projects every point onto that axis. The
     * smallest and largest projections become the segment ends, so the line spans the whole
     * stroke.
     */
    private fun lineCandidate(points: List<Point2D>, norm: (Point2D) -> Point2D): ShapeCandidate? {
        if (points.size < 2) return null
        var sumX = 0f
        var sumY = 0f
        for (p in points) {
            sumX += p.x
            sumY += p.y
        }
        val count = points.size.toFloat()
        val mean = Point2D(sumX / count, sumY / count)
        var sxx = 0f
        var sxy = 0f
        var syy = 0f
        for (p in points) {
            val dx = p.x - mean.x
            val dy = p.y - mean.y
            sxx += dx * dx
            sxy += dx * dy
            syy += dy * dy
        }
        // Standard principal-axis angle. For points (0,0) and (2,2): mean (1,1), sxx = sxy = syy =
        // 2, angle = 0.5·atan2(4, 0) = π/4, projections ±√2, giving ends (0,0) and (2,2).
        val angle = 0.5f * atan2(2f * sxy, sxx - syy)
        val dx = cos(angle)
        val dy = sin(angle)
        var minP = Float.MAX_VALUE
        var maxP = -Float.MAX_VALUE
        for (p in points) {
            val proj = (p.x - mean.x) * dx + (p.y - mean.y) * dy
            if (proj < minP) minP = proj
            if (proj > maxP) maxP = proj
        }
        // Strokes whose projections all fall within MIN_EXTENT, such as a single tap, give no
        // line.
        if (maxP - minP <= ShapeSnapConstants.MIN_EXTENT) return null
        val start = Point2D(mean.x + dx * minP, mean.y + dy * minP)
        val end = Point2D(mean.x + dx * maxP, mean.y + dy * maxP)
        return ShapeCandidate(
            type = ShapeSnapCandidateType.LINE,
            normalizedPoints = listOf(norm(start), norm(end)),
            closed = false,
        )
    }

    /**
     * Samples the ellipse inscribed in the rotated frame, with semi-axes halfWidth and halfHeight,
     * turned by angleRad about the frame centre.
     */
    private fun ellipseInFrame(frame: RotatedFrame): List<Point2D> {
        val kW = frame.halfWidth
        val kH = frame.halfHeight
        val dx = cos(frame.angleRad)
        val dy = sin(frame.angleRad)
        // t runs from 0 up to but not including 2π, so with 64 segments the first point is not
        // repeated at the end.
        return List(ShapeSnapConstants.ELLIPSE_SEGMENTS) { i ->
            val t = (i.toDouble() * 2.0 * PI / ShapeSnapConstants.ELLIPSE_SEGMENTS)
            // The local point (lx, ly) is rotated by angleRad with the usual 2D rotation and then
            // shifted to the frame centre.
            val lx = kW * cos(t).toFloat()
            val ly = kH * sin(t).toFloat()
            Point2D(
                frame.center.x + lx * dx - ly * dy,
                frame.center.y + lx * dy + ly * dx,
            )
        }
    }

    private fun bestPolygonFit(
        docStroke: List<Point2D>,
        frame: RotatedFrame,
    ): PolygonFit? {
        // Sides are tried from 3 upward and the first fit is returned, so the fewest sides that
        // fit win.
        for (k in ShapeSnapConstants.POLYGON_SIDES) {
            simplifyToVertexCount(docStroke, k, frame)?.let { return it.copy(sides = k) }
        }
        return null
    }

    private data class PolygonFit(val vertices: List<Point2D>, val epsilon: Float, val sides: Int)

    private fun simplifyToVertexCount(
        docStroke: List<Point2D>,
        target: Int,
        frame: RotatedFrame,
    ): PolygonFit? {
        if (target < 3) return null
        /**
         * Perimeter is the open path length plus the start–end gap, as if the stroke were closed.
         */
        val perimeter = ShapeSnapGeometry.polylineLength(docStroke, false) +
            if (docStroke.size >= 2) docStroke.first().distanceTo(docStroke.last()) else 0f
        /**
         * Closed when the gap is at most 30% of that perimeter. A path of length 100 with a gap of
         * 5 gives perimeter 105 and counts as closed because 5 ≤ 31.5.
         */
        val isClosed = docStroke.size >= 3 &&
            perimeter > 0f &&
            docStroke.first().distanceTo(docStroke.last()) <= ShapeSnapConstants.RING_GAP_RATIO * perimeter
        val ring = if (
            isClosed &&
            docStroke.first().distanceTo(docStroke.last()) <=
            perimeter * ShapeSnapConstants.RING_DUPLICATE_RATIO
        ) {
            // A near-coincident end point (gap ≤ 2% of perimeter) is dropped so the ring does not
            // hold the same corner twice. In the example above, 5 > 2.1, so it is kept.
            docStroke.dropLast(1)
        } else {
            docStroke
        }
        if (ring.size < target) return null
        val minEx = boundsOf(ring)
        val diag = kotlin.math.hypot((minEx[2] - minEx[0]).toDouble(), (minEx[3] - minEx[1]).toDouble()).toFloat()
        if (diag <= ShapeSnapConstants.MIN_EXTENT) return null

        /**
         * A closed ring gets its first point appended again so that rdp sees the closing edge.
         */
        val input = if (isClosed) ring + ring.first() else ring
        val minHalf = min(frame.halfWidth, frame.halfHeight)
        if (minHalf <= ShapeSnapConstants.MIN_EXTENT) return null

        /**
         * The tolerance starts at 0.1% of the bounds diagonal and grows by 15% per pass up to 5%,
         * about 28 passes.
         */
        var eps = diag * 0.001f
        val epsMax = diag * 0.05f
        while (eps <= epsMax) {
            val full = ShapeSnapGeometry.rdp(input, eps)
            val simplified = if (isClosed) stripRingDuplicate(full) else full
            val ok = when {
                // Exactly target vertices is accepted. One extra is accepted only if the start
                // vertex lies on an edge and can be removed.
                simplified.size == target -> simplified
                simplified.size == target + 1 -> {
                    val trimmed = stripRingStartIfOnEdge(simplified)
                    if (trimmed.size == target) trimmed else null
                }
                else -> null
            }
            if (ok != null) {
                // A fit that needs a tolerance above a quarter of the frame's smaller half-extent
                // is too loose for this side count, so it yields null.
                return if (eps > minHalf * 0.25f) null else PolygonFit(ok, eps, target)
            }
            // Once the vertex count is below target, this side count stops and returns null.
            if (simplified.size < target) return null
            eps *= 1.15f
        }
        return null
    }

    /** Drops the start vertex when it lies on the edge between its neighbours. */
    private fun stripRingStartIfOnEdge(verts: List<Point2D>): List<Point2D> {
        // At least four vertices are required, so removing the start never leaves fewer than
        // three.
        if (verts.size < 4) return verts
        val last = verts.last()
        val p0 = verts[0]
        val p1 = verts[1]
        val len = last.distanceTo(p1)
        if (len <= ShapeSnapConstants.MIN_EXTENT) return verts
        val perp = ShapeSnapGeometry.perpendicularDistance(p0, last, p1)
        // For example, a distance of 0.5 over a span of 10 gives 0.05, which is under 0.08, so the
        // start vertex is dropped.
        return if (perp / len <= CORNER_DEVIATION_RATIO) verts.drop(1) else verts
    }

    private fun stripRingDuplicate(ring: List<Point2D>): List<Point2D> {
        if (ring.size < 3) return ring
        val perimeter = ShapeSnapGeometry.polylineLength(ring, false)
        val spanStartEnd = ring.first().distanceTo(ring.last())
        // Drops the closing vertex when it sits within 2% of the path length from the start.
        val dropClosing = perimeter > 0f &&
            spanStartEnd <= perimeter * ShapeSnapConstants.RING_DUPLICATE_RATIO
        var v = if (dropClosing) ring.dropLast(1) else ring
        // The start-on-edge check runs only when more than three vertices remain, so a triangle is
        // never reduced further.
        if (v.size <= 3) return v
        val last = v.last()
        val p0 = v[0]
        val p1 = v[1]
        val len = last.distanceTo(p1)
        if (len > ShapeSnapConstants.MIN_EXTENT) {
            val perp = ShapeSnapGeometry.perpendicularDistance(p0, last, p1)
            if (perp / len <= CORNER_DEVIATION_RATIO) {
                v = v.drop(1)
            }
        }
        return v
    }

    private fun polygonCandidate(
        verts: List<Point2D>,
        k: Int,
        norm: (Point2D) -> Point2D,
    ): ShapeCandidate? {
        if (k < 3 || verts.size != k) return null
        // Each corner is placed where the edge lines meeting at it intersect. Parallel edges fall
        // back to the vertex itself.
        val corners = List(k) { i ->
            val prev = verts[(i + k - 1) % k]
            val cur = verts[i]
            val next = verts[(i + 1) % k]
            lineIntersection(prev, cur, cur, next) ?: cur
        }
        // Any non-finite corner rejects the whole polygon instead of emitting a broken shape.
        if (corners.any { !ShapeSnapGeometry.isFinitePoint(it) }) return null
        return ShapeCandidate(
            type = ShapeSnapCandidateType.POLYGON,
            normalizedPoints = corners.map(norm),
            closed = true,
            polygonSides = k,
        )
    }

    private fun lineIntersection(p1: Point2D, p2: Point2D, p3: Point2D, p4: Point2D): Point2D? {
        val d1x = p2.x - p1.x
        val d1y = p2.y - p1.y
        val d2x = p4.x - p3.x
        val d2y = p4.y - p3.y
        val denom = d1x * d2y - d1y * d2x
        // A near-zero cross product of the two directions means the lines are parallel or
        // degenerate, so there is no single crossing.
        if (abs(denom) <= 1e-6f) return null
        // t is the position along p1→p2. For p1 (0,0), p2 (2,0), p3 (1,−1), p4 (1,1): denom = 4, t
        // = 0.5, crossing (1,0).
        val t = ((p3.x - p1.x) * d2y - (p3.y - p1.y) * d2x) / denom
        return Point2D(p1.x + d1x * t, p1.y + d1y * t)
    }

    private fun quadCandidate(
        docSimplified: List<Point2D>,
        norm: (Point2D) -> Point2D,
    ): ShapeCandidate? {
        var ring = docSimplified
        if (ring.size >= 2) {
            // The perimeter is floored at 1 so a tiny stroke still has a usable duplicate
            // threshold.
            val perim = ShapeSnapGeometry.polylineLength(ring, false).coerceAtLeast(1f)
            if (ring.first().distanceTo(ring.last()) <= perim * ShapeSnapConstants.RING_DUPLICATE_RATIO) {
                ring = ring.dropLast(1)
            }
        }
        if (ring.size != 4) return null
        // Convexity test: every consecutive triple must turn the same way, and a near-zero turn
        // rejects the quad.
        var winding = 0
        for (i in ring.indices) {
            val a = ring[i]
            val b = ring[(i + 1) % 4]
            val c = ring[(i + 2) % 4]
            val crossZ = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)
            if (abs(crossZ) <= ShapeSnapConstants.MIN_EXTENT) return null
            val w = if (crossZ > 0) 1 else -1
            if (winding == 0) winding = w else if (winding != w) return null
        }
        // Each interior angle must lie between 15° and 165°. A cosine above cos 15° means a spike,
        // and one below cos 165° means an almost straight vertex.
        val angleTol = 15.0 * PI / 180.0
        val cosMax = cos(angleTol).toFloat()
        val cosStraight = cos(PI - angleTol).toFloat()
        for (i in ring.indices) {
            val prev = ring[(i + 3) % 4]
            val vert = ring[i]
            val next = ring[(i + 1) % 4]
            val v1x = prev.x - vert.x
            val v1y = prev.y - vert.y
            val v2x = next.x - vert.x
            val v2y = next.y - vert.y
            val len1 = kotlin.math.hypot(v1x.toDouble(), v1y.toDouble()).toFloat()
            val len2 = kotlin.math.hypot(v2x.toDouble(), v2y.toDouble()).toFloat()
            if (len1 <= ShapeSnapConstants.MIN_EXTENT || len2 <= ShapeSnapConstants.MIN_EXTENT) return null
            val cosAng = (v1x * v2x + v1y * v2y) / (len1 * len2)
            if (cosAng > cosMax || cosAng < cosStraight) return null
        }
        return ShapeCandidate(
            type = ShapeSnapCandidateType.QUAD,
            normalizedPoints = ring.map(norm),
            closed = true,
        )
    }

    private fun arcCandidate(
        docPoints: List<Point2D>,
        norm: (Point2D) -> Point2D,
    ): ShapeCandidate? {
        val start = docPoints.first()
        // The middle sample by index, not by arc length, is the third point that fixes the circle.
        val mid = docPoints[docPoints.size / 2]
        val end = docPoints.last()
        if (ShapeSnapGeometry.isCollinear(start, mid, end)) return null
        // Circle through three points
        val x1 = start.x
        val y1 = start.y
        val x2 = mid.x
        val y2 = mid.y
        val x3 = end.x
        val y3 = end.y
        // ax is twice the signed area of the start–mid–end triangle. Near zero, the points are
        // collinear and the circumcentre formula would divide by almost nothing.
        val ax = x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2)
        if (abs(2f * ax) <= 1e-9f) return null
        val ux = ((x1 * x1 + y1 * y1) * (y2 - y3) + (x2 * x2 + y2 * y2) * (y3 - y1) + (x3 * x3 + y3 * y3) * (y1 - y2)) / (2f * ax)
        val uy = ((x1 * x1 + y1 * y1) * (x3 - x2) + (x2 * x2 + y2 * y2) * (x1 - x3) + (x3 * x3 + y3 * y3) * (x2 - x1)) / (2f * ax)
        if (!ux.isFinite() || !uy.isFinite()) return null
        val center = Point2D(ux, uy)
        val radius = kotlin.math.hypot((start.x - ux).toDouble(), (start.y - uy).toDouble()).toFloat()
        // A degenerate or tiny radius gives no arc.
        if (!radius.isFinite() || radius <= 1e-3f) return null
        val a0 = atan2(start.y - center.y, start.x - center.x)
        val am = atan2(mid.y - center.y, mid.x - center.x)
        val a1 = atan2(end.y - center.y, end.x - center.x)
        // Sweep from start to end passing near mid
        var sweep = ShapeSnapGeometry.normalizeAngle(a1 - a0)
        if (sweep < 0f) sweep += (2.0 * PI).toFloat()
        val midSweep = ShapeSnapGeometry.normalizeAngle(am - a0).let { if (it < 0f) it + (2.0 * PI).toFloat() else it }
        // If the counter-clockwise sweep misses mid, the arc goes clockwise instead. With a0 = 0,
        // a1 = π/2 and am = π, sweep π/2 < midSweep π, so sweep becomes −3π/2.
        if (!(midSweep <= sweep)) sweep -= (2.0 * PI).toFloat()
        // ARC_SEGMENTS + 1 samples include both the start and the end angle.
        val pts = List(ShapeSnapConstants.ARC_SEGMENTS + 1) { i ->
            val t = i.toFloat() / ShapeSnapConstants.ARC_SEGMENTS
            val ang = a0 + sweep * t
            Point2D(center.x + radius * cos(ang), center.y + radius * sin(ang))
        }
        return ShapeCandidate(
            type = ShapeSnapCandidateType.ARC,
            normalizedPoints = pts.map(norm),
            closed = false,
        )
    }

}
