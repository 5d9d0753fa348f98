/*
 * Turns the shape tool's observable state into a point path and draws it on the current layer.
 * shapeOutline builds the path from the two box points or from the node list, and bezierThrough
 * smooths nodes into curves. commitActiveShape must build that path before cancelActiveShape
 * empties the nodes, then sends it to the native core as one fill or one stroke. The three update
 * functions only write preferences.
 */
package com.ralvalor.paint.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.ralvalor.paint.model.Point2D
import com.ralvalor.paint.model.ShapeFillMode
import com.ralvalor.paint.model.ShapeNode
import com.ralvalor.paint.model.ShapeType
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin

/**
 * The shape tool's shape (ShapeToolPanel): its kind and style, and while [active] its geometry in
 * document pixels: the corners or ends [p1] and [p2], or the [nodes] of a polyline, polygon or
 * bezier.
 */
class ShapeState {
    var active by mutableStateOf(false)
    var type by mutableStateOf(ShapeType.LINE)
    var fillMode by mutableStateOf(ShapeFillMode.STROKE)
    var strokeWidth by mutableFloatStateOf(4f)
    var keepAspect by mutableStateOf(false)
    var closed by mutableStateOf(false)
    val nodes = mutableStateListOf<ShapeNode>()
    /**
     * -1 means none; undoShapeNode and cancelActiveShape both leave it there once the list is
     * empty.
     */
    var selectedNodeIndex by mutableIntStateOf(-1)
    var p1 by mutableStateOf(Offset.Zero)
    var p2 by mutableStateOf(Offset.Zero)
    /**
     * Capped at half the shorter box side: a 40x20 box with radius 16 gets corners of 10.
     */
    var cornerRadius by mutableFloatStateOf(16f)
    var polygonSides by mutableIntStateOf(5)
    var starPoints by mutableIntStateOf(5)
    /**
     * Radius of every second star vertex as a fraction of the half-extents; 0.5 puts those
     * vertices halfway to the centre.
     */
    var starInnerRatio by mutableFloatStateOf(0.5f)
}

fun updateShapeFillMode(vm: PaintViewModel, id: Int) = vm.prefs().edit().putInt("shape.fillMode", id).apply()
fun updateShapeKeepAspect(vm: PaintViewModel, keep: Boolean) = vm.prefs().edit().putBoolean("shape.keepAspect", keep).apply()
fun updateShapeStrokeWidth(vm: PaintViewModel, width: Float) = vm.prefs().edit().putFloat("shape.strokeWidth", width).apply()

/** Takes back the last node placed. */
fun undoShapeNode(vm: PaintViewModel) {
    val s = vm.shapeState
    if (s.nodes.isEmpty()) return
    s.nodes.removeAt(s.nodes.lastIndex)
    s.selectedNodeIndex = s.nodes.lastIndex
}

fun cancelActiveShape(vm: PaintViewModel) {
    vm.shapeState.active = false
    vm.shapeState.nodes.clear()
    vm.shapeState.selectedNodeIndex = -1
}

/**
 * Draws the shape on the current layer with the brush colour: outlined at the shape's stroke
 * width, or, for a closed shape in fill mode, filled.
 */
fun commitActiveShape(vm: PaintViewModel) {
    val s = vm.shapeState
    val pts = shapeOutline(s)
    cancelActiveShape(vm)
    if (pts.size < 2) return
    // A closed outline repeats its first point at the end, so closure comes from that repeat and
    // not from s.closed.
    val closed = pts.first() == pts.last()
    // More than three points means at least three corners plus the repeat, which the arrays below
    // leave out; shorter outlines fall through to the stroke.
    if (s.fillMode == ShapeFillMode.FILL && closed && pts.size > 3) {
        val n = pts.size - 1
        RalvalorCoreBridge.setBrushColor(vm.brushColor)
        RalvalorCoreBridge.setBrushOpacity(vm.brushOpacity)
        RalvalorCoreBridge.encloseAndFill(IntArray(n) { pts[it].x.toInt() }, IntArray(n) { pts[it].y.toInt() }, n, 100, false, 0, 0, 0, 0, 0, false)
    } else {
        RalvalorCoreBridge.setPresetIsEraser(false)
        RalvalorCoreBridge.setBrushColor(vm.brushColor)
        RalvalorCoreBridge.setBrushSize(s.strokeWidth.toDouble())
        RalvalorCoreBridge.setBrushOpacity(vm.brushOpacity)
        RalvalorCoreBridge.setStrokeMirrors(emptyList())
        // One start, one move per remaining point and one end, all with the same trailing
        // arguments.
        RalvalorCoreBridge.touchStrokeStart(pts[0].x, pts[0].y, 1f, 0f, 0f, 0f)
        for (p in pts.drop(1)) RalvalorCoreBridge.touchStrokeMove(p.x, p.y, 1f, 0f, 0f, 0f)
        RalvalorCoreBridge.touchStrokeEnd()
    }
    vm.totalStrokes++
    vm.notifyLayerChanged(rebuildStack = false)
}

/** The shape's path; a closed one ends on its first point. Keep-aspect makes the box square. */
internal fun shapeOutline(s: ShapeState): List<Point2D> {
    val a = s.p1
    var b = s.p2
    // Squares the box by moving b along each axis out to the longer side, keeping its direction
    // from a: a=(0,0), b=(30,-10) gives b=(30,-30).
    if (s.keepAspect && s.type != ShapeType.LINE) {
        val side = max(abs(b.x - a.x), abs(b.y - a.y))
        b = Offset(a.x + side * sign(b.x - a.x), a.y + side * sign(b.y - a.y))
    }
    val l = min(a.x, b.x); val t = min(a.y, b.y); val r = max(a.x, b.x); val bt = max(a.y, b.y)
    val cx = (l + r) / 2f; val cy = (t + bt) / 2f; val rx = (r - l) / 2f; val ry = (bt - t) / 2f
    // Gives n+1 points, since i % n wraps the last one back to vertex 0; the default start of
    // -PI/2 puts vertex 0 on the top edge.
    fun ring(n: Int, radius: (Int) -> Float, start: Double = -PI / 2) = List(n + 1) { i ->
        val ang = start + 2 * PI * (i % n) / n
        Point2D(cx + radius(i % n) * rx * cos(ang).toFloat(), cy + radius(i % n) * ry * sin(ang).toFloat())
    }
    return when (s.type) {
        ShapeType.LINE -> listOf(Point2D(a.x, a.y), Point2D(b.x, b.y))
        ShapeType.RECT -> listOf(Point2D(l, t), Point2D(r, t), Point2D(r, bt), Point2D(l, bt), Point2D(l, t))
        ShapeType.ROUNDED_RECT -> {
            val c = min(s.cornerRadius, min(rx, ry))
            val out = ArrayList<Point2D>()
            // Four quarter arcs of 9 points each, clockwise on screen from the top-right arc,
            // which runs from (r-c, t) to (r, t+c).
            for ((k, corner) in listOf(Offset(r - c, t + c), Offset(r - c, bt - c), Offset(l + c, bt - c), Offset(l + c, t + c)).withIndex()) {
                for (j in 0..8) {
                    val ang = -PI / 2 + PI / 2 * (k + j / 8.0)
                    out += Point2D(corner.x + c * cos(ang).toFloat(), corner.y + c * sin(ang).toFloat())
                }
            }
            out + out.first()
        }
        ShapeType.ELLIPSE -> ring(72, { 1f }, 0.0)
        ShapeType.REGULAR_POLYGON -> ring(s.polygonSides.coerceAtLeast(3), { 1f })
        // Vertices alternate outer and inner: 5 points give 10 vertices and 11 path points.
        ShapeType.STAR -> ring(s.starPoints.coerceAtLeast(3) * 2, { if (it % 2 == 0) 1f else s.starInnerRatio })
        ShapeType.POLYLINE, ShapeType.POLYGON -> s.nodes.map { it.pos }.let { if (s.closed && it.size > 2) it + it.first() else it }
        ShapeType.BEZIER -> bezierThrough(s.nodes.map { it.pos }, s.closed)
    }
}

/** A smooth curve through [p] (Catmull-Rom), 12 steps a span. */
private fun bezierThrough(p: List<Point2D>, closed: Boolean): List<Point2D> {
    if (p.size < 3) return p
    val n = p.size
    // Indices wrap when closed and clamp when open, so the end nodes stand in for their missing
    // neighbours.
    fun at(i: Int) = if (closed) p[(i + n) % n] else p[i.coerceIn(0, n - 1)]
    val out = ArrayList<Point2D>()
    // Open paths have n-1 spans and closed ones n, with 12 samples each plus the final point: 4
    // open nodes give 37 points, 4 closed ones 49.
    for (i in 0 until if (closed) n else n - 1) for (j in 0 until 12) {
        val u = j / 12f
        val p0 = at(i - 1); val p1 = at(i); val p2 = at(i + 1); val p3 = at(i + 2)
        out += (p1 * 2f + (p2 - p0) * u + (p0 * 2f - p1 * 5f + p2 * 4f - p3) * (u * u) + (p1 * 3f - p0 - p2 * 3f + p3) * (u * u * u)) * 0.5f
    }
    out += if (closed) p[0] else p.last()
    return out
}
