package com.ralvalor.paint.core

import com.ralvalor.paint.model.CanvasAdjustMode
import com.ralvalor.paint.model.CanvasAdjustState

// The canvas resize / crop session (its overlay sets the box; applying it joins with the overlay).

/** Starts resizing or cropping the canvas in [mode], from the whole canvas at its present size. */
fun PaintViewModel.enterCanvasAdjustMode(mode: CanvasAdjustMode) {
    canvasAdjustState = CanvasAdjustState(mode = mode, targetWidth = docWidth, targetHeight = docHeight)
}
