package com.ralvalor.paint.core

import com.ralvalor.paint.model.StrokeFinish
import com.ralvalor.paint.model.Tool

// Strokes from the canvas view. The view routes each touch through StrokeDispatch and hands the
// samples here in document pixels; the engine draws them on the current layer and the render
// thread shows them.

/** Starts a stroke of [tool] (brush, eraser or smudge) at document point ([x], [y]). */
fun PaintViewModel.beginStroke(tool: Tool, x: Float, y: Float, pressure: Float, tiltX: Float, tiltY: Float, rotation: Float) {
    // The brush state is pushed on every stroke, so the engine draws with what the panels show.
    RalvalorCoreBridge.setPresetIsEraser(tool == Tool.ERASER)
    RalvalorCoreBridge.setBrushColor(brushColor)
    RalvalorCoreBridge.setBrushSize(brushSize)
    RalvalorCoreBridge.setBrushOpacity(brushOpacity)
    RalvalorCoreBridge.setBrushFlow(brushFlow)
    RalvalorCoreBridge.setStrokeMirrors(symmetryMirrors())
    // The engine starts the stroke at its second sample or its end, so a touch that turns into a
    // gesture (a second finger, a long press) before it moves leaves the document and its undo and
    // redo history as they were.
    pendingStrokeStart = floatArrayOf(x, y, pressure, tiltX, tiltY, rotation)
    val color = runCatching { android.graphics.Color.parseColor(brushColor) }.getOrDefault(0)
    recorder.strokeBegin(x, y, pressure, color, brushSize.toFloat(), if (tool == Tool.ERASER) 1 else if (tool == Tool.SMUDGE) 2 else 0)
    isStrokeSessionActive = true
    isStrokeRenderActive = true
    scheduleRender()
}

private fun PaintViewModel.startPendingStroke() {
    val s = pendingStrokeStart ?: return
    pendingStrokeStart = null
    RalvalorCoreBridge.touchStrokeStart(s[0], s[1], s[2], s[3], s[4], s[5])
}

fun PaintViewModel.continueStroke(x: Float, y: Float, pressure: Float, tiltX: Float, tiltY: Float, rotation: Float) {
    startPendingStroke()
    RalvalorCoreBridge.touchStrokeMove(x, y, pressure, tiltX, tiltY, rotation)
    recorder.strokeMove(x, y, pressure)
    scheduleRender()
}

/**
 * Ends the stroke as StrokeDispatch decided: COMMIT keeps it as one undo step, CANCEL takes it
 * back off the layer, NONE had no stroke.
 */
fun PaintViewModel.endStroke(finish: StrokeFinish) {
    if (finish == StrokeFinish.NONE) return
    if (finish == StrokeFinish.COMMIT) startPendingStroke()
    val drawn = pendingStrokeStart == null
    pendingStrokeStart = null
    RalvalorCoreBridge.touchStrokeEnd()
    if (finish == StrokeFinish.COMMIT) {
        recorder.strokeEnd()
        totalStrokes++
        modified = true
    } else if (drawn) {
        RalvalorCoreBridge.undo()
    }
    isStrokeSessionActive = false
    isStrokeRenderActive = false
    scheduleRender()
}
