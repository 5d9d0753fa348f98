package com.ralvalor.paint.core

import com.ralvalor.paint.model.Point2D
import com.ralvalor.paint.model.QuickShapeReplay
import com.ralvalor.paint.model.QuickShapeResult
import com.ralvalor.paint.model.QuickShapeStrokeCapture
import com.ralvalor.paint.model.QuickShapeType
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

// Quick shape: a stroke held still at its end is recognised as a shape, which replaces the stroke
// on the layer (the preview) and stays editable (QuickShapeEditor) until committed or cancelled.

/** The stroke being drawn was held: recognise it and, when it is a shape, draw the shape instead. */
fun PaintViewModel.quickShapeHold(capture: QuickShapeStrokeCapture) {
    if (!quickShapeEnabled || activeQuickShape != null || quickShapeCommitting) return
    val shape = capture.recognize(
        recognizeArcs = quickShapeArcEnabled, relaxed = quickShapeRelaxedEnabled,
        recognizeQuadrilaterals = quickShapeQuadrilateralEnabled, recognizeCurves = quickShapeCurveEnabled,
    ) ?: return
    quickShapeSamples = capture.snapshot()
    quickShapeRecognized = shape
    activeQuickShape = shape
    redrawQuickShapeStroke(shapeSamples(shape), live = true)
}

/** Draws [shape] in place of the stroke; the editor calls this for every handle drag. */
fun requestQuickShapePreview(vm: PaintViewModel, shape: QuickShapeResult) {
    vm.redrawQuickShapeStroke(vm.shapeSamples(shape), live = vm.isStrokeSessionActive)
}

/** Draws the edited vm.activeQuickShape in place of the stroke. */
fun PaintViewModel.updateQuickShapePreview() {
    activeQuickShape?.let { requestQuickShapePreview(this, it) }
}

/** Keeps the shape as drawn and ends the editing. */
fun PaintViewModel.commitQuickShape() {
    activeQuickShape = null
    quickShapeRecognized = null
    quickShapeSamples = FloatArray(0)
}

/** Puts the hand-drawn stroke back in place of the shape and ends the editing. */
fun PaintViewModel.cancelQuickShape() {
    if (activeQuickShape != null) redrawQuickShapeStroke(quickShapeSamples, live = isStrokeSessionActive)
    commitQuickShape()
}

/** Turns the line, or the shape's first edge, to [degrees] (0 horizontal, 90 vertical). */
fun PaintViewModel.snapQuickShapeToAngle(degrees: Float) {
    val s = activeQuickShape ?: return
    val p = s.points
    val current = when {
        s.type == QuickShapeType.LINE && p.size >= 2 -> atan2(p.last().y - p[0].y, p.last().x - p[0].x)
        (s.type == QuickShapeType.QUADRILATERAL || s.type == QuickShapeType.CONTOUR) && p.size >= 3 -> atan2(p[2].y - p[0].y, p[2].x - p[0].x)
        else -> s.rotationRad
    }
    rotateQuickShapeBy(Math.toDegrees((Math.toRadians(degrees.toDouble()) - current)).toFloat())
}

/** Turns the shape by [degrees] about its centre. */
fun PaintViewModel.rotateQuickShapeBy(degrees: Float) {
    val s = activeQuickShape ?: return
    val a = Math.toRadians(degrees.toDouble()).toFloat()
    val c = pivot(s)
    fun rot(q: Point2D): Point2D {
        val dx = q.x - c.x; val dy = q.y - c.y
        return Point2D(c.x + dx * cos(a) - dy * sin(a), c.y + dx * sin(a) + dy * cos(a))
    }
    activeQuickShape = s.copy(
        points = s.points.map(::rot), rotationRad = s.rotationRad + a,
        arcStartRad = if (s.type == QuickShapeType.ARC) s.arcStartRad + a else s.arcStartRad,
    )
    updateQuickShapePreview()
}

/** Scales the shape by [factor] about its centre. */
fun PaintViewModel.scaleQuickShapeBy(factor: Float) {
    val s = activeQuickShape ?: return
    val c = pivot(s)
    activeQuickShape = s.copy(
        points = s.points.map { c + (it - c) * factor }, radiusX = s.radiusX * factor, radiusY = s.radiusY * factor,
    )
    updateQuickShapePreview()
}

/** Lines turn about their middle, other shapes about their centre. */
private fun pivot(s: QuickShapeResult): Point2D =
    if (s.type == QuickShapeType.LINE && s.points.size >= 2) (s.points.first() + s.points.last()) / 2f else s.center

private fun PaintViewModel.shapeSamples(shape: QuickShapeResult): FloatArray =
    QuickShapeReplay.samples(quickShapeSamples, shape, quickShapePerPointPressureEnabled, quickShapeRecognized ?: shape)

/**
 * Takes the stroke back off the layer and draws [samples] (x, y, pressure, tilt x, tilt y, 0 each)
 * as the stroke; a [live] stroke stays open for the finger still down to end.
 */
private fun PaintViewModel.redrawQuickShapeStroke(samples: FloatArray, live: Boolean) {
    if (samples.size < 12) return
    RalvalorCoreBridge.touchStrokeEnd()
    RalvalorCoreBridge.undo()
    RalvalorCoreBridge.touchStrokeStart(samples[0], samples[1], samples[2], samples[3], samples[4], 0f)
    for (i in 1 until samples.size / 6) {
        val o = i * 6
        RalvalorCoreBridge.touchStrokeMove(samples[o], samples[o + 1], samples[o + 2], samples[o + 3], samples[o + 4], 0f)
    }
    if (!live) RalvalorCoreBridge.touchStrokeEnd()
    modified = true
    scheduleRender()
}

// The quick shape settings (QuickShapeCollapsibleDrawer), kept in the app's preferences.

private fun PaintViewModel.putQuickShape(key: String, v: Boolean) = prefs().edit().putBoolean("quickShape.$key", v).apply()

internal fun PaintViewModel.syncQuickShapeSettings() {
    val p = prefs()
    fun get(key: String, d: Boolean) = p.getBoolean("quickShape.$key", d)
    quickShapeEnabled = get("enabled", quickShapeEnabled)
    quickShapeQuadrilateralEnabled = get("quadrilateral", quickShapeQuadrilateralEnabled)
    quickShapeCurveEnabled = get("curve", quickShapeCurveEnabled)
    quickShapeArcEnabled = get("arc", quickShapeArcEnabled)
    quickShapeRelaxedEnabled = get("relaxed", quickShapeRelaxedEnabled)
    quickShapeAngleSnapEnabled = get("angleSnap", quickShapeAngleSnapEnabled)
    quickShapePerPointPressureEnabled = get("perPointPressure", quickShapePerPointPressureEnabled)
    quickShapeBoxHandlesEnabled = get("boxHandles", quickShapeBoxHandlesEnabled)
    quickShapeContourEnabled = get("contour", quickShapeContourEnabled)
    quickShapeCurvedContourEnabled = get("curvedContour", quickShapeCurvedContourEnabled)
}

fun PaintViewModel.updateQuickShapeEnabled(v: Boolean) { quickShapeEnabled = v; putQuickShape("enabled", v) }
fun PaintViewModel.updateQuickShapeQuadrilateralEnabled(v: Boolean) { quickShapeQuadrilateralEnabled = v; putQuickShape("quadrilateral", v) }
fun PaintViewModel.updateQuickShapeCurveEnabled(v: Boolean) { quickShapeCurveEnabled = v; putQuickShape("curve", v) }
fun PaintViewModel.updateQuickShapeArcEnabled(v: Boolean) { quickShapeArcEnabled = v; putQuickShape("arc", v) }
fun PaintViewModel.updateQuickShapeRelaxedEnabled(v: Boolean) { quickShapeRelaxedEnabled = v; putQuickShape("relaxed", v) }
fun PaintViewModel.updateQuickShapeAngleSnapEnabled(v: Boolean) { quickShapeAngleSnapEnabled = v; putQuickShape("angleSnap", v) }
fun PaintViewModel.updateQuickShapePerPointPressureEnabled(v: Boolean) { quickShapePerPointPressureEnabled = v; putQuickShape("perPointPressure", v) }
fun PaintViewModel.updateQuickShapeBoxHandlesEnabled(v: Boolean) { quickShapeBoxHandlesEnabled = v; putQuickShape("boxHandles", v) }
fun PaintViewModel.updateQuickShapeContourEnabled(v: Boolean) { quickShapeContourEnabled = v; putQuickShape("contour", v) }
fun PaintViewModel.updateQuickShapeCurvedContourEnabled(v: Boolean) { quickShapeCurvedContourEnabled = v; putQuickShape("curvedContour", v) }
