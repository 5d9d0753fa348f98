/*
 * Every function takes a QuickShapeResult and returns a copy. outline samples the drawn path and
 * handles lists the points a user can grab. drag maps an index into that handle list back to
 * changes of points, radii or rotation. With box handles, rectangles and eight-point quads list
 * four corners, then the four anchors on quads only, then a rotation handle. drag decodes indices
 * in the same order, so handles and drag must change together.
 */
package com.ralvalor.paint.model

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.round
import kotlin.math.sin

/**
 * Outline, edit handles and handle drags of a recognised quick shape.
 *
 * Quadrilaterals and contours keep eight points: corner, edge anchor, corner, edge anchor, ...;
 * a curved contour bends each edge through its anchor. Rectangles, circles and ellipses are
 * kept as centre, radii and rotation.
 */
object QuickShapeGeometry {
    /**
     * Rotates p about c by a radians; with y pointing down, a positive a turns clockwise on
     * screen.
     */
    private fun rot(p: Point2D, c: Point2D, a: Float): Point2D {
        val cs = cos(a); val sn = sin(a); val dx = p.x - c.x; val dy = p.y - c.y
        return Point2D(c.x + dx * cs - dy * sn, c.y + dx * sn + dy * cs)
    }

    /**
     * Maps offset (x, y) in the shape's unrotated frame to document coordinates.
     */
    private fun local(s: QuickShapeResult, x: Float, y: Float) = rot(Point2D(s.center.x + x, s.center.y + y), s.center, s.rotationRad)

    /**
     * Top-left, top-right, bottom-right, bottom-left before rotation, so corner (i+2) % 4 is
     * opposite corner i.
     */
    private fun rectCorners(s: QuickShapeResult) = listOf(
        local(s, -s.radiusX, -s.radiusY), local(s, s.radiusX, -s.radiusY),
        local(s, s.radiusX, s.radiusY), local(s, -s.radiusX, s.radiusY),
    )

    private fun isQuad(s: QuickShapeResult) =
        (s.type == QuickShapeType.QUADRILATERAL || s.type == QuickShapeType.CONTOUR) && s.points.size == 8

    private fun boxed(s: QuickShapeResult, box: Boolean) =
        box && (s.type == QuickShapeType.RECTANGLE || isQuad(s))

    private fun corners(s: QuickShapeResult): List<Point2D> =
        if (isQuad(s)) List(4) { s.points[it * 2] } else rectCorners(s)

    /** Quadratic edge from [a] to [b] passing through [anchor] half way. */
    private fun curvedEdge(a: Point2D, anchor: Point2D, b: Point2D, out: MutableList<Point2D>) {
        // With this control point the quadratic curve passes through the anchor at t = 0.5: B(0.5)
        // = a/4 + c/2 + b/4 = anchor.
        val c = anchor * 2f - (a + b) / 2f
        // The samples stop at t = 15/16; the end point b comes from the next edge, or from
        // points[0] after the last edge.
        for (i in 0 until 16) {
            val t = i / 16f
            out += a * ((1 - t) * (1 - t)) + c * (2 * (1 - t) * t) + b * (t * t)
        }
    }

    /** The drawn path; closed shapes end on their first point. */
    fun outline(shape: QuickShapeResult): List<Point2D> = when (shape.type) {
        QuickShapeType.NONE -> emptyList()
        QuickShapeType.LINE -> shape.points
        QuickShapeType.CURVE -> QuickShapeCurve.outline(shape)
        QuickShapeType.ARC -> {
            // About one sample per 4 units of arc length, clamped to 8–720: a sweep of π at radius
            // 100 gives 78.
            val n = (abs(shape.arcSweepRad) * shape.radiusX / 4f).toInt().coerceIn(8, 720)
            List(n + 1) { i ->
                val a = shape.arcStartRad + shape.arcSweepRad * i / n
                Point2D(shape.center.x + cos(a) * shape.radiusX, shape.center.y + sin(a) * shape.radiusY)
            }
        }
        QuickShapeType.CIRCLE, QuickShapeType.ELLIPSE -> {
            // The extra sample at i = n repeats angle 0 to close the loop.
            val n = ((shape.radiusX + shape.radiusY) * 0.8f).toInt().coerceIn(32, 720)
            List(n + 1) { i ->
                val a = (2 * Math.PI * i / n).toFloat()
                local(shape, cos(a) * shape.radiusX, sin(a) * shape.radiusY)
            }
        }
        QuickShapeType.RECTANGLE -> rectCorners(shape).let { it + it.first() }
        QuickShapeType.TRIANGLE -> if (shape.points.isEmpty()) emptyList() else shape.points + shape.points.first()
        QuickShapeType.QUADRILATERAL, QuickShapeType.CONTOUR -> when {
            // A quad or contour without exactly eight points is drawn as a closed polyline through
            // its points.
            !isQuad(shape) -> if (shape.points.isEmpty()) emptyList() else shape.points + shape.points.first()
            !shape.contourCurved -> corners(shape).let { it + it.first() }
            else -> buildList {
                for (i in 0 until 4) curvedEdge(shape.points[i * 2], shape.points[i * 2 + 1], shape.points[(i * 2 + 2) % 8], this)
                add(shape.points[0])
            }
        }
    }

    /** Edit handles in document coordinates; with box handles the rotation handle comes last. */
    fun handles(shape: QuickShapeResult, boxHandles: Boolean): List<Point2D> {
        if (boxed(shape, boxHandles)) {
            val cs = corners(shape)
            val top = (cs[0] + cs[1]) / 2f
            val ext = maxOf(shape.radiusX, shape.radiusY, 1f)
            // Pushes the rotation handle beyond the top edge by a quarter of the larger radius
            // plus 24, turned with the shape: radii 40 and 80 give 44.
            val up = rot(Point2D(shape.center.x, shape.center.y - ext * 0.25f - 24f), shape.center, shape.rotationRad) - shape.center
            val mids = if (isQuad(shape)) List(4) { shape.points[it * 2 + 1] } else emptyList()
            // Index 4 is the rotation handle on a rectangle and index 8 on a quad.
            return cs + mids + (top + up)
        }
        return when (shape.type) {
            QuickShapeType.CIRCLE -> listOf(shape.center, local(shape, shape.radiusX, 0f))
            QuickShapeType.ELLIPSE, QuickShapeType.RECTANGLE ->
                listOf(shape.center, local(shape, shape.radiusX, 0f), local(shape, 0f, shape.radiusY))
            QuickShapeType.QUADRILATERAL, QuickShapeType.CONTOUR ->
                if (isQuad(shape) && !shape.contourCurved) corners(shape) else shape.points
            else -> shape.points
        }
    }

    /** Index of the rotation handle in [handles], or -1 when the shape has none. */
    fun rotationHandle(shape: QuickShapeResult, boxHandles: Boolean): Int =
        if (boxed(shape, boxHandles)) handles(shape, true).lastIndex else -1

    private fun moved(s: QuickShapeResult, d: Point2D) = s.copy(
        points = s.points.map { it + d }, center = s.center + d,
    )

    private fun rotated(s: QuickShapeResult, a: Float) = s.copy(
        points = s.points.map { rot(it, s.center, a) },
        rotationRad = s.rotationRad + a,
        arcStartRad = if (s.type == QuickShapeType.ARC) s.arcStartRad + a else s.arcStartRad,
    )

    /**
     * Keeps the length and rounds the direction to the nearest 15 degrees (π/12).
     */
    private fun snapAngle(from: Point2D, to: Point2D): Point2D {
        val len = from.distanceTo(to)
        val step = Math.PI.toFloat() / 12f
        val a = round(atan2(to.y - from.y, to.x - from.x) / step) * step
        return Point2D(from.x + cos(a) * len, from.y + sin(a) * len)
    }

    /** [shape] with handle [handle] (-1: the whole shape) moved from [start] to [current]. */
    fun drag(
        shape: QuickShapeResult,
        handle: Int,
        start: Point2D,
        current: Point2D,
        angleSnap: Boolean,
        reshape: Boolean,
        boxHandles: Boolean,
        curvedContour: Boolean,
    ): QuickShapeResult {
        val d = current - start
        if (handle < 0) return moved(shape, d)
        if (boxed(shape, boxHandles)) {
            // The rotation is the change in the pointer's bearing around the centre.
            if (handle == rotationHandle(shape, true)) {
                val a0 = atan2(start.y - shape.center.y, start.x - shape.center.x)
                val a1 = atan2(current.y - shape.center.y, current.x - shape.center.x)
                return rotated(shape, a1 - a0)
            }
            // Anchor handles 4–7 map to odd points 1, 3, 5 and 7. With reshape, corner i moves
            // point 2i alone instead of scaling the box.
            if (handle >= 4 || reshape) return movePoint(shape, if (handle >= 4) (handle - 4) * 2 + 1 else handle * 2, current, curvedContour)
            // Corner drag: the opposite corner stays put and the box scales in its own axes.
            val cs = corners(shape)
            val opposite = cs[(handle + 2) % 4]
            // Works in the unrotated frame, so scaling is a plain ratio on each axis.
            val o = rot(opposite, shape.center, -shape.rotationRad)
            val from = rot(cs[handle], shape.center, -shape.rotationRad)
            val to = rot(current, shape.center, -shape.rotationRad)
            // Example: the grabbed corner is 10 units from o in x and the pointer is 15 units
            // away, so sx = 1.5. A side under 0.001 keeps scale 1, and crossing o gives a negative
            // scale.
            val sx = if (abs(from.x - o.x) < 1e-3f) 1f else (to.x - o.x) / (from.x - o.x)
            val sy = if (abs(from.y - o.y) < 1e-3f) 1f else (to.y - o.y) / (from.y - o.y)
            fun scale(p: Point2D): Point2D {
                val l = rot(p, shape.center, -shape.rotationRad)
                return rot(Point2D(o.x + (l.x - o.x) * sx, o.y + (l.y - o.y) * sy), shape.center, shape.rotationRad)
            }
            // The centre is scaled too so it stays in the middle of the box; abs keeps the radii
            // positive after a flip.
            val newCenter = scale(shape.center)
            return shape.copy(
                points = shape.points.map { scale(it) }, center = newCenter,
                radiusX = abs(shape.radiusX * sx), radiusY = abs(shape.radiusY * sy),
            )
        }
        return when (shape.type) {
            QuickShapeType.CIRCLE -> if (handle == 0) moved(shape, d) else {
                val r = shape.center.distanceTo(current); shape.copy(radiusX = r, radiusY = r)
            }
            QuickShapeType.ELLIPSE, QuickShapeType.RECTANGLE -> {
                if (handle == 0) return moved(shape, d)
                // Handle 1 takes only the pointer's local x as radiusX and handle 2 only its y as
                // radiusY, each at least 1.
                val l = rot(current, shape.center, -shape.rotationRad) - shape.center
                if (handle == 1) shape.copy(radiusX = abs(l.x).coerceAtLeast(1f)) else shape.copy(radiusY = abs(l.y).coerceAtLeast(1f))
            }
            QuickShapeType.LINE -> {
                // The handle is clamped to 0..1, and angle snap turns the dragged end about the
                // other one.
                val other = shape.points[1 - handle.coerceIn(0, 1)]
                val p = if (angleSnap) snapAngle(other, current) else current
                val pts = shape.points.toMutableList().also { it[handle.coerceIn(0, 1)] = p }
                shape.copy(points = pts, center = (pts[0] + pts[1]) / 2f)
            }
            QuickShapeType.ARC -> {
                val pts = shape.points.toMutableList().also { if (handle in it.indices) it[handle] = current }
                // The arc is refit through its three points; if through gives null, the old shape
                // is kept.
                if (pts.size == 3) QuickShapeArc.through(pts[0], pts[1], pts[2]) ?: shape else shape
            }
            QuickShapeType.QUADRILATERAL, QuickShapeType.CONTOUR ->
                if (isQuad(shape)) movePoint(shape, if (shape.contourCurved) handle else handle * 2, current, curvedContour)
                else shape.copy(points = shape.points.toMutableList().also { if (handle in it.indices) it[handle] = current })
            else -> shape.copy(points = shape.points.toMutableList().also { if (handle in it.indices) it[handle] = current })
        }
    }

    /** Moves one of a quad's eight points; on a straight quad the edge anchors follow the corners. */
    private fun movePoint(shape: QuickShapeResult, index: Int, to: Point2D, curvedContour: Boolean): QuickShapeResult {
        if (!isQuad(shape) || index !in 0 until 8) return shape
        val pts = shape.points.toMutableList()
        pts[index] = to
        val anchorMoved = index % 2 == 1
        // An anchor drag curves the edges only when curvedContour is set; otherwise the anchors
        // snap back to the edge midpoints.
        val curved = shape.contourCurved || (anchorMoved && curvedContour)
        if (!curved) for (i in 0 until 4) pts[i * 2 + 1] = (pts[i * 2] + pts[(i * 2 + 2) % 8]) / 2f
        // Moving an anchor makes the shape a CONTOUR, and the centre is recomputed from the four
        // corners.
        return shape.copy(
            type = if (anchorMoved) QuickShapeType.CONTOUR else shape.type,
            points = pts, center = ShapeSnapGeometry.centroid(List(4) { pts[it * 2] }), contourCurved = curved,
        )
    }

    /** Switches a quad between straight edges and edges bent through their anchors. */
    fun setContourCurved(shape: QuickShapeResult, curved: Boolean): QuickShapeResult {
        if (!isQuad(shape)) return shape.copy(contourCurved = curved)
        val pts = shape.points.toMutableList()
        // Straightening resets every anchor to its edge midpoint; curving keeps the anchors in
        // place.
        if (!curved) for (i in 0 until 4) pts[i * 2 + 1] = (pts[i * 2] + pts[(i * 2 + 2) % 8]) / 2f
        return shape.copy(type = QuickShapeType.CONTOUR, points = pts, contourCurved = curved)
    }

    /**
     * Corners c0..c3 become c0, mid(c0,c1), c1, ..., mid(c3,c0), the straight-edged eight-point
     * layout.
     */
    internal fun quadPoints(corners: List<Point2D>): List<Point2D> =
        buildList { for (i in 0 until 4) { add(corners[i]); add((corners[i] + corners[(i + 1) % 4]) / 2f) } }

    internal fun cornersOf(shape: QuickShapeResult): List<Point2D> = corners(shape)

    internal fun hypotOf(p: Point2D) = hypot(p.x, p.y)
}
