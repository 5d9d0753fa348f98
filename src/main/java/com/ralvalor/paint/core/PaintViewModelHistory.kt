package com.ralvalor.paint.core

import com.ralvalor.paint.R

// Undo and redo of the document (the engine keeps the history).

fun PaintViewModel.undo() {
    if (!RalvalorCoreBridge.undo()) return
    afterHistoryStep()
    if (undoToastEnabled) showActionToast(R.string.common_undo, R.drawable.ic_undo)
}

fun PaintViewModel.redo() {
    if (!RalvalorCoreBridge.redo()) return
    afterHistoryStep()
    if (undoToastEnabled) showActionToast(R.string.common_redo, R.drawable.ic_redo)
}

/** A history step may change any layer: the list is read again and the canvas redrawn. */
private fun PaintViewModel.afterHistoryStep() {
    modified = true
    syncLayersFromNative()
    syncAnimationFromNative()
    layerRevision++
    scheduleRender()
}
