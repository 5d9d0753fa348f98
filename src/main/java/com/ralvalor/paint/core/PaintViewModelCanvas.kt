package com.ralvalor.paint.core

import android.graphics.Bitmap
import com.ralvalor.paint.R
import kotlin.math.min
import kotlin.math.roundToInt

// Whole-canvas commands of the settings panel's Canvas tab: flipping the document, stamping the
// visible layers, importing an image as a layer.

/** The layers a filter or an edit works on: the selected layers, else the current one. */
fun PaintViewModel.editTargetLayers(): List<Int> =
    if (selectedLayerIndices.isNotEmpty()) selectedLayerIndices.sorted() else listOf(currentLayerIndex)

/** Mirrors the document itself (every layer) left to right. */
fun PaintViewModel.flipCanvasHorizontalFull() {
    RalvalorCoreBridge.flipCanvas(horizontal = true)
    notifyLayerChanged(rebuildStack = false)
}

/** Mirrors the document itself (every layer) top to bottom. */
fun PaintViewModel.flipCanvasVerticalFull() {
    RalvalorCoreBridge.flipCanvas(horizontal = false)
    notifyLayerChanged(rebuildStack = false)
}

/** Merges the visible layers into a new layer above the current one. */
fun PaintViewModel.stampVisibleLayers() {
    RalvalorCoreBridge.stampVisibleLayers(appContext.getString(R.string.layer_stamped_name))
    commitLayerChanges()
}
