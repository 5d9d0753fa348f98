package com.ralvalor.paint.core

import com.ralvalor.paint.model.CanvasAdjustMode
import com.ralvalor.paint.model.CanvasAdjustState

// Canvas crop/extend and resize: the Canvas tab enters the mode, the canvas adjust overlay edits
// vm.canvasAdjustState's box, and the crop panel applies or cancels it. A state with no target
// size (the default) is no session.

/** Starts a session in [mode] with the box on the whole canvas. */
fun PaintViewModel.enterCanvasAdjustMode(mode: CanvasAdjustMode) {
    canvasAdjustState = CanvasAdjustState(mode = mode, targetWidth = docWidth, targetHeight = docHeight)
}

/** True while a crop or resize session is open. */
val PaintViewModel.isCanvasAdjustActive: Boolean get() = canvasAdjustState.targetWidth > 0

/**
 * Applies the session: CROP_EXPAND makes the box the new canvas, RESAMPLE_SCALE scales the
 * picture to the box's size. The document takes the new size.
 */
fun PaintViewModel.applyCanvasAdjust() {
    val s = canvasAdjustState
    if (s.targetWidth <= 0 || s.targetHeight <= 0) return
    when (s.mode) {
        CanvasAdjustMode.CROP_EXPAND -> RalvalorCoreBridge.cropCanvas(s.cropX, s.cropY, s.targetWidth, s.targetHeight)
        CanvasAdjustMode.RESAMPLE_SCALE -> RalvalorCoreBridge.resampleCanvas(s.targetWidth, s.targetHeight)
    }
    docWidth = RalvalorCoreBridge.canvasWidth()
    docHeight = RalvalorCoreBridge.canvasHeight()
    canvasAdjustState = CanvasAdjustState()
    notifyLayerChanged(rebuildStack = false)
}

fun PaintViewModel.cancelCanvasAdjust() {
    canvasAdjustState = CanvasAdjustState()
}
