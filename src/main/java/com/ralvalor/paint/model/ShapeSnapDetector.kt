/*
 * Turns a freehand stroke into a recognised geometric shape, or returns null so the stroke can
 * stay freehand. detect delegates to detectDetailed, which rejects short or non-finite input, fits
 * a frame to the raw points and turns near-flat strokes straight into a line. Otherwise it maps
 * the raw points into the frame's unit box, filters the generated candidates by type policy, and
 * scores them in order with compare, keeping the first one under HIT_THRESHOLD. buildMatch maps
 * the winner back to screen space, and snappedToAxis then rotates lines, rectangles and
 * quadrilaterals onto nearby angle steps. The object keeps no mutable state, and all its tuning is
 * in private constants.
 */
package com.ralvalor.paint.model

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.round
import kotlin.math.sin

/**
 * Recognises a freehand stroke as a basic geometric shape.
 *
 * Returns a [QuickShapeResult] when a shape is confidently recognised, or null
 * when the stroke should be kept as a freehand path (showing its original shape).
 */
object ShapeSnapDetector {

    /**
     * These four values go unchanged to ShapeSnapGeometry.multiScaleRdp as its initial epsilon,
     * epsilon step, epsilon ceiling and vertex cap.
     */
    private const val RDP_EPSILON_INITIAL = 1.0f
    private const val RDP_EPSILON_STEP = 2.0f
    private const val RDP_EPSILON_MAX = 128.0f
    private const val RDP_MAX_VERTICES = 64
    /** If the raw-stroke bounding box has an aspect ratio below this, treat as LINE. */
    private const val LINE_ASPECT_RATIO_THRESHOLD = 0.05f

    /**
     * Maximum normalized distance error between the raw stroke and a reconstructed
     * shape for that shape to be considered a confident match.
     */
    private const val HIT_THRESHOLD = 1.0f

    /** Number of evenly-spaced sample points along each polyline for bidirectional distance matching. */
    private const val SAMPLE_COUNT = 33

    /** Scale factor for the summed sample distances in [compare]. */
    private const val NORM_DIVISOR_K = 0.06f

    /** Maximum deviation (degrees) of a quadrilateral corner from 90° for axis snapping. */
    private const val QUAD_RECTANGLE_TOLERANCE_DEG = 12f

    /** Degree tolerance for snapping to axis-aligned / 45° angle steps. */
    private const val SNAP_TOLERANCE_DEG = 6f

    private const val ARC_MIN_RADIUS = 0.05f
    private const val ARC_MAX_RADIUS = 50f

    /**
     * Computed in Double and then narrowed to Float, so the Float degree arithmetic below uses one
     * shared factor.
     */
    private const val DEG_TO_RAD = (Math.PI / 180.0).toFloat()
    private const val RAD_TO_DEG = (180.0 / Math.PI).toFloat()

    /** Discrete angle targets [deg] for stroke-angle snapping. */
    private val SNAP_TARGETS =
        floatArrayOf(0f, 45f, 90f, 135f, 180f, -135f, -90f, -45f)

    /**
     * Same as detectDetailed, but drops the score and candidate type. By default both arcs and
     * quadrilaterals are allowed.
     */
    fun detect(
        points: List<Point2D>,
        recognizeArcs: Boolean = true,
        recognizeQuadrilaterals: Boolean = true,
    ): QuickShapeResult? =
        detectDetailed(
            points = points,
            recognizeArcs = recognizeArcs,
            recognizeQuadrilaterals = recognizeQuadrilaterals,
        )?.result

    /** Full result with the matched candidate's score. */
    fun detectDetailed(
        points: List<Point2D>,
        recognizeArcs: Boolean = true,
        recognizeQuadrilaterals: Boolean = true,
    ): ShapeSnapMatch? {
        // Fewer than three points never yields a shape, not even a line, because the check comes
        // before the line shortcut.
        if (points.size < 3) return null
        // One NaN or infinite coordinate rejects the whole stroke before any frame or distance
        // work.
        if (points.any { !ShapeSnapGeometry.isFinitePoint(it) }) return null

        // Simplification & Normalization using RDP based on raw points
        val simplified = ShapeSnapGeometry.multiScaleRdp(
            points,
            RDP_EPSILON_INITIAL,
            RDP_EPSILON_STEP,
            RDP_EPSILON_MAX,
            RDP_MAX_VERTICES)

        // Frame from RAW points (not RDP simplified points)
        val frame = ShapeSnapGeometry.tightestFrame(points)
        if (!frame.isValid()) return null
        val minDim = minOf(frame.halfWidth, frame.halfHeight)
        val maxDim = maxOf(frame.halfWidth, frame.halfHeight)
        // The ratio lies in [0, 1]. A stroke that is nearly a single point (maxDim ≤ 1e-6) gets 1
        // so it cannot take the line shortcut. Example: half extents 100 and 3 give 0.03, below
        // 0.05, so the result is a line.
        val aspectRatio = if (maxDim > 1e-6f) minDim / maxDim else 1f

        // Degenerate aspect-ratio collapse → line
        if (aspectRatio < LINE_ASPECT_RATIO_THRESHOLD) {
            // This path returns score 0 and skips candidate scoring, so the recognizeArcs and
            // recognizeQuadrilaterals flags have no effect on it.
            return lineResult(points, frame)
        }

        // normRaw is the reference polyline that every candidate is measured against. A non-finite
        // mapped point rejects the stroke instead of poisoning every distance sum.
        val normRaw = points.map { frame.toUnitBox(it) }
        if (normRaw.any { !ShapeSnapGeometry.isFinitePoint(it) }) return null

        // Candidate generation & selection with type policy filtering
        val allCandidates = ShapeSnapCandidates.generate(points, simplified, frame)
        // filter keeps the generator's order, and that order is the priority, because the loop
        // below returns the first hit. Polygons survive only with three sides, so no other polygon
        // can win.
        val policyFiltered: List<ShapeCandidate> = allCandidates.filter { candidate ->
            when (candidate.type) {
                ShapeSnapCandidateType.LINE,
                ShapeSnapCandidateType.RECTANGLE,
                ShapeSnapCandidateType.ELLIPSE -> true
                ShapeSnapCandidateType.POLYGON -> candidate.polygonSides == 3
                ShapeSnapCandidateType.QUAD -> recognizeQuadrilaterals
                ShapeSnapCandidateType.ARC -> recognizeArcs
            }
        }

        // Candidates with fewer than two normalized points are dropped before any sampling.
        val validated: List<ShapeCandidate> = policyFiltered.filter { it.normalizedPoints.size >= 2 }
        if (validated.isEmpty()) return null

        // Compare each candidate to normalized raw, return first match below threshold
        for (candidate in validated) {
            // The raw stroke is always compared as an open polyline, while the candidate uses its
            // own closed flag.
            val distance = compare(candidate.normalizedPoints, candidate.closed, normRaw, false)
            // The check is strict, so a distance of exactly 1.0 is a miss.
            if (!distance.isFinite() || distance >= HIT_THRESHOLD) continue

            // When buildMatch rejects a candidate, for example a triangle without three vertices,
            // the loop moves on to the next candidate.
            val match = buildMatch(candidate, distance, frame) ?: continue
            // The score is the distance before snapping, because snapping changes only the
            // geometry.
            return ShapeSnapMatch(
                result = snappedToAxis(match.result, SNAP_TOLERANCE_DEG),
                score = match.score,
                candidateType = match.candidateType)
        }
        return null
    }

    /**
     * Symmetric distance error: sums the distances of [SAMPLE_COUNT] even-spaced samples
     * of each polyline to the other one, scales both sums and takes the larger.
     * Returns [Float.MAX_VALUE] for NaN/Inf distances or empty sample sets.
     */
    private fun compare(
        candidate: List<Point2D>,
        candidateClosed: Boolean,
        reference: List<Point2D>,
        referenceClosed: Boolean,
    ): Float {
        val candSamples = ShapeSnapGeometry.samplePolyline(candidate, SAMPLE_COUNT, candidateClosed)
        val refSamples = ShapeSnapGeometry.samplePolyline(reference, SAMPLE_COUNT, referenceClosed)
        // Returning MAX_VALUE always fails the HIT_THRESHOLD check in detectDetailed.
        if (candSamples.isEmpty() || refSamples.isEmpty()) return Float.MAX_VALUE

        var candToRef = 0f
        for (pt in candSamples) {
            val d = ShapeSnapGeometry.pointToPolylineDistance(pt, reference, referenceClosed)
            // Any non-finite point distance aborts the whole comparison instead of being summed.
            if (!d.isFinite()) return Float.MAX_VALUE
            candToRef += d
        }
        var refToCand = 0f
        for (pt in refSamples) {
            val d = ShapeSnapGeometry.pointToPolylineDistance(pt, candidate, candidateClosed)
            if (!d.isFinite()) return Float.MAX_VALUE
            refToCand += d
        }
        // divisor = 0.06 × 32 = 1.92. If every sample lies 0.05 from the other polyline and 33
        // samples come back, a sum is 1.65 and the scaled value is about 0.86, which is a hit.
        // Taking the larger direction penalises a candidate that covers only part of the stroke,
        // or a stroke that covers only part of the candidate.
        val divisor = NORM_DIVISOR_K * (SAMPLE_COUNT - 1)
        return max(candToRef / divisor, refToCand / divisor)
    }

    /** Straight line through the extreme raw points along the rotated frame axis. */
    private fun lineResult(
        points: List<Point2D>,
        frame: RotatedFrame,
    ): ShapeSnapMatch {
        // Each raw point is projected onto the frame's main axis through its center. Only the
        // smallest and largest projections are kept.
        val cosA = cos(frame.angleRad)
        val sinA = sin(frame.angleRad)
        val center = frame.center

        // Project the raw points onto the frame axis to find the line-fitting
        // endpoints: the two farthest projections in each direction.
        var minS = Float.MAX_VALUE
        // This is -MAX_VALUE, not Float.MIN_VALUE, which is the smallest positive float. points
        // holds at least three entries here, so both bounds get set.
        var maxS = -Float.MAX_VALUE
        for (p in points) {
            val dx = p.x - center.x
            val dy = p.y - center.y
            val s = dx * cosA + dy * sinA
            if (s < minS) minS = s
            if (s > maxS) maxS = s
        }
        // Example: frame center (0,0), angle 0, raw x from -40 to 60. This gives endpoints (-40,0)
        // and (60,0), and center (10,0), not the frame center.
        val p1 = Point2D(center.x + minS * cosA, center.y + minS * sinA)
        val p2 = Point2D(center.x + maxS * cosA, center.y + maxS * sinA)

        val lineResult = QuickShapeResult(
            type = QuickShapeType.LINE,
            points = listOf(p1, p2),
            center = Point2D((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f))
        return ShapeSnapMatch(
            result = snappedToAxis(lineResult, SNAP_TOLERANCE_DEG),
            score = 0f,
            candidateType = ShapeSnapCandidateType.LINE)
    }

    /** Builds a [ShapeSnapMatch] from the best candidate — returns null if the candidate is
     *  geometrically invalid or has inconsistent fields. */
    private fun buildMatch(
        c: ShapeCandidate,
        dist: Float,
        frame: RotatedFrame,
    ): ShapeSnapMatch? {
        // Candidate polyline is in normalized/unit-box coords — map back to screen space
        val screenPolyline = c.normalizedPoints.map { frame.fromUnitBox(it) }

        // A LINE candidate keeps its whole screen polyline. If that polyline has more than two
        // points, snapLine later leaves it unchanged.
        val result: QuickShapeResult = when (c.type) {
            ShapeSnapCandidateType.LINE ->
                QuickShapeResult(
                    type = QuickShapeType.LINE,
                    points = screenPolyline,
                    center = ShapeSnapGeometry.centroid(screenPolyline))

            // The rectangle ignores the candidate polyline and takes its center, half extents and
            // angle from the raw-point frame.
            ShapeSnapCandidateType.RECTANGLE ->
                QuickShapeResult(
                    type = QuickShapeType.RECTANGLE,
                    points = emptyList(),
                    center = frame.center,
                    radiusX = frame.halfWidth,
                    radiusY = frame.halfHeight,
                    rotationRad = frame.angleRad)

            ShapeSnapCandidateType.ELLIPSE -> {
                val maxRadius = maxOf(frame.halfWidth, frame.halfHeight)
                val minRadius = minOf(frame.halfWidth, frame.halfHeight)
                val ratio = if (maxRadius > 1e-6f) minRadius / maxRadius else 1f
                // The test is strict: half extents 50 and 45 give exactly 0.9 and stay ELLIPSE,
                // while 50 and 46 (0.92) become CIRCLE. A CIRCLE still carries both unequal radii.
                val type = if (ratio > 0.9f) QuickShapeType.CIRCLE else QuickShapeType.ELLIPSE
                QuickShapeResult(
                    type = type,
                    points = emptyList(),
                    center = frame.center,
                    radiusX = frame.halfWidth,
                    radiusY = frame.halfHeight,
                    rotationRad = frame.angleRad)
            }

            ShapeSnapCandidateType.POLYGON -> {
                if (c.polygonSides == 3 && screenPolyline.size == 3) {
                    // Triangle: single centroid
                    val tc = ShapeSnapGeometry.centroid(screenPolyline)
                    QuickShapeResult(
                        type = QuickShapeType.TRIANGLE,
                        points = screenPolyline,
                        center = tc)
                } else return null
            }

            ShapeSnapCandidateType.QUAD -> {
                // The packing below and snapQuad both depend on exactly four corners.
                if (screenPolyline.size != 4) return null
                // Convert to [c1,m1,c2,m2,c3,m3,c4,m4]
                val packed = buildList {
                    val n = screenPolyline.size
                    for (i in screenPolyline.indices) {
                        add(screenPolyline[i])
                        // The index (i + 1) % n wraps, so the last midpoint lies between the
                        // fourth corner and the first. Corners sit at even indices and midpoints
                        // at odd ones.
                        add((screenPolyline[i] + screenPolyline[(i + 1) % n]) / 2f)
                    }
                }
                val qc = ShapeSnapGeometry.centroid(screenPolyline)
                QuickShapeResult(
                    type = QuickShapeType.QUADRILATERAL,
                    points = packed,
                    center = qc,
                    radiusX = frame.halfWidth,
                    radiusY = frame.halfHeight,
                    rotationRad = frame.angleRad)
            }

            ShapeSnapCandidateType.ARC -> {
                if (screenPolyline.size < 3) return null
                val start = screenPolyline.first()
                // The middle index is size / 2: with 5 points that is index 2, and with 4 points
                // it is also index 2.
                val mid = screenPolyline[screenPolyline.size / 2]
                val end = screenPolyline.last()
                // If no arc fits through the three points, the candidate is skipped in
                // detectDetailed.
                val arc = QuickShapeArc.through(start, mid, end) ?: return null
                arc
            }
        }

        return ShapeSnapMatch(result = result, score = dist, candidateType = c.type)
    }

    // ── Axis-aligned angle snap ──────────────────

    /**
     * Snaps an already-recognised shape to axis-aligned / 45° angle steps when within
     * [toleranceDeg].  Applied after detection regardless of which candidate won.
     */
    private fun snappedToAxis(
        shape: QuickShapeResult,
        toleranceDeg: Float,
    ): QuickShapeResult {
        // A negative or non-finite tolerance turns snapping off entirely.
        if (toleranceDeg.isNaN() || !toleranceDeg.isFinite() || toleranceDeg < 0f) return shape
        // Every other type, including circle, ellipse and triangle, passes through unchanged.
        return when (shape.type) {
            QuickShapeType.LINE -> snapLine(shape, toleranceDeg)
            QuickShapeType.RECTANGLE -> snapRectangle(shape, toleranceDeg)
            QuickShapeType.QUADRILATERAL -> snapQuad(shape, toleranceDeg)
            else -> shape
        }
    }

    private fun snapLine(
        shape: QuickShapeResult,
        toleranceDeg: Float,
    ): QuickShapeResult {
        if (shape.points.size != 2) return shape
        val s = shape.points[0]
        val e = shape.points[1]
        if (!ShapeSnapGeometry.isFinitePoint(s) || !ShapeSnapGeometry.isFinitePoint(e)) return shape
        val rawLen = s.distanceTo(e)
        if (!rawLen.isFinite() || rawLen <= 0f) return shape
        // The angle is in (-180, 180], the same range normalizeDeg gives the snap targets.
        val angleDeg = normalizeDeg((atan2(e.y - s.y, e.x - s.x) * RAD_TO_DEG))
        val snappedDeg = nearestSnapTarget(angleDeg, toleranceDeg) ?: return shape
        val mid = Point2D((s.x + e.x) / 2f, (s.y + e.y) / 2f)
        // The line is rotated about its midpoint by the signed gap to the target, which keeps its
        // length and midpoint. Example: a line at 4° turns by -4° onto 0°.
        val cosA = cos((normalizeDeg(snappedDeg - angleDeg) * DEG_TO_RAD).toDouble()).toFloat()
        val sinA = sin((normalizeDeg(snappedDeg - angleDeg) * DEG_TO_RAD).toDouble()).toFloat()
        val rot: (Point2D) -> Point2D = { p ->
            val dx = p.x - mid.x
            val dy = p.y - mid.y
            Point2D(mid.x + dx * cosA - dy * sinA, mid.y + dx * sinA + dy * cosA)
        }
        return shape.copy(points = listOf(rot(s), rot(e)))
    }

    private fun snapRectangle(
        shape: QuickShapeResult,
        toleranceDeg: Float,
    ): QuickShapeResult {
        if (!shape.rotationRad.isFinite()) return shape
        val rotationDeg = normalizeDeg(shape.rotationRad * RAD_TO_DEG)
        // Rectangles snap only to multiples of 90°, not 45°. Example: 93° rounds to 90 with a gap
        // of 3 ≤ 6, so it snaps. 47° rounds to 90 with a gap of -43, so it stays.
        val snapped90 = round(rotationDeg / 90f) * 90f
        if (abs(normalizeDeg(rotationDeg - snapped90)) <= toleranceDeg) {
            return shape.copy(rotationRad = normalizeDeg(snapped90) * DEG_TO_RAD)
        }
        return shape
    }

    private fun snapQuad(
        shape: QuickShapeResult,
        toleranceDeg: Float,
    ): QuickShapeResult {
        // This expects the [corner, midpoint] × 4 layout built in buildMatch, so the corners are
        // at the even indices.
        if (shape.points.size != 8) return shape
        val corners = listOf(shape.points[0], shape.points[2], shape.points[4], shape.points[6])
        if (corners.any { !ShapeSnapGeometry.isFinitePoint(it) }) return shape
        for (i in 0 until 4) {
            val prev = corners[(i + 3) % 4]
            val curr = corners[i]
            val next = corners[(i + 1) % 4]
            val ax = prev.x - curr.x
            val ay = prev.y - curr.y
            val bx = next.x - curr.x
            val by = next.y - curr.y
            // This is the unsigned interior angle in [0, 180] from atan2(cross, dot). Any corner
            // more than 12° from square leaves the quad untouched.
            val angle = abs(atan2(ax * by - ay * bx, ax * bx + ay * by) * RAD_TO_DEG)
            if (abs(angle - 90f) > QUAD_RECTANGLE_TOLERANCE_DEG) return shape
        }
        // The first edge alone sets the rotation, and all eight targets apply, so a near-square
        // quad tilted about 45° snaps to a diamond.
        val edge = corners[1] - corners[0]
        if (!ShapeSnapGeometry.isFinitePoint(edge)) return shape
        val angleDeg = normalizeDeg(atan2(edge.y, edge.x) * RAD_TO_DEG)
        val snappedDeg = nearestSnapTarget(angleDeg, toleranceDeg) ?: return shape
        val centroid = ShapeSnapGeometry.centroid(corners)
        if (!ShapeSnapGeometry.isFinitePoint(centroid)) return shape
        val diff = normalizeDeg(snappedDeg - angleDeg)
        val cosD = cos((diff * DEG_TO_RAD).toDouble()).toFloat()
        val sinD = sin((diff * DEG_TO_RAD).toDouble()).toFloat()
        val rot: (Point2D) -> Point2D = { p ->
            val ddx = p.x - centroid.x
            val ddy = p.y - centroid.y
            Point2D(centroid.x + ddx * cosD - ddy * sinD, centroid.y + ddx * sinD + ddy * cosD)
        }
        val rotatedCorners = corners.map { rot(it) }
        // Repack as [c1,m1,c2,m2,c3,m3,c4,m4] from the rotated corners
        val packed = buildList {
            for (i in rotatedCorners.indices) {
                add(rotatedCorners[i])
                add((rotatedCorners[i] + rotatedCorners[(i + 1) % 4]) / 2f)
            }
        }
        // Rotating about the centroid keeps it fixed. The midpoints are rebuilt so they stay
        // between the rotated corners.
        return shape.copy(points = packed, center = centroid)
    }

    private fun nearestSnapTarget(
        angleDeg: Float,
        toleranceDeg: Float,
    ): Float? {
        var bestTarget = Float.NaN
        var bestDelta = Float.MAX_VALUE
        for (t in SNAP_TARGETS) {
            val delta = abs(normalizeDeg(angleDeg - t))
            // The comparison is strict, so on a tie the earlier target in SNAP_TARGETS wins.
            // Because deltas are wrapped, -178° is 2° from 180 and snaps to 180.
            if (delta < bestDelta) {
                bestDelta = delta
                bestTarget = t
            }
        }
        if (bestTarget.isFinite() && bestDelta <= toleranceDeg) return bestTarget
        return null
    }

    private fun normalizeDeg(deg: Float): Float {
        if (!deg.isFinite()) return deg
        // Kotlin's % keeps the dividend's sign, so -450 becomes -90. The two checks then map into
        // (-180, 180]: 190 becomes -170 and -180 becomes 180.
        var d = deg % 360f
        if (d > 180f) d -= 360f
        if (d <= -180f) d += 360f
        return d
    }
}
