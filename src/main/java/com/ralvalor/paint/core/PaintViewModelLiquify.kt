package com.ralvalor.paint.core

// Liquify's hooks into the render loop (PaintViewModelTiles.kt polls them every frame). The
// stand-in engine warps the layer's pixels directly on the CPU, so there is no GPU preview or
// statistics to poll.

internal fun PaintViewModel.pollLiquifyGpuPreview() {}

internal fun PaintViewModel.pollLiquifyStats() {}

// A liquify drag from the canvas: each move warps the current layer around the finger; the whole
// drag undoes as one step.

fun PaintViewModel.beginLiquifyStroke() {
    RalvalorCoreBridge.beginUndoMacro("liquify")
    isStrokeSessionActive = true
}

/** Warps the layer along the move from ([x0], [y0]) to ([x1], [y1]) in document pixels. */
fun PaintViewModel.liquifyStrokeTo(x0: Float, y0: Float, x1: Float, y1: Float, brushSize: Float, strength: Float, hardness: Float, mode: Int) {
    RalvalorCoreBridge.liquifyDab(x0, y0, x1, y1, brushSize / 2f, strength, hardness, mode)
    scheduleRender()
}

fun PaintViewModel.endLiquifyStroke() {
    RalvalorCoreBridge.endUndoMacro()
    isStrokeSessionActive = false
    modified = true
    scheduleRender()
}
