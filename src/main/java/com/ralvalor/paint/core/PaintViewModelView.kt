package com.ralvalor.paint.core

// The view of the canvas: mirroring it on screen (the document stays as it is). Zoom, rotation and
// pan belong to the painting screen, which also mirrors the pan when a flip changes.

fun PaintViewModel.toggleViewFlipHorizontal() {
    viewFlipX = !viewFlipX
}

fun PaintViewModel.toggleViewFlipVertical() {
    viewFlipY = !viewFlipY
}

/** The space key is held, so one-finger drags pan the view instead of drawing. */
fun PaintViewModel.isSpacePanning(): Boolean = spacePanHeld
