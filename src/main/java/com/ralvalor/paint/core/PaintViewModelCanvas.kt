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

/**
 * Puts [bitmap] on a new layer [layerName] above the current one, centred and scaled down to fit
 * the canvas when larger, then runs [onDone].
 */
fun PaintViewModel.importImageToNewLayer(
    bitmap: Bitmap,
    layerName: String = appContext.getString(R.string.layer_imported_image_name),
    onDone: () -> Unit = {},
) {
    val scale = min(1f, min(docWidth.toFloat() / bitmap.width, docHeight.toFloat() / bitmap.height))
    val fitted = if (scale < 1f) {
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).roundToInt().coerceAtLeast(1), (bitmap.height * scale).roundToInt().coerceAtLeast(1), true)
    } else bitmap
    RalvalorCoreBridge.beginUndoMacro("import image")
    RalvalorCoreBridge.addLayer(layerName)
    RalvalorCoreBridge.stampBitmap((docWidth - fitted.width) / 2, (docHeight - fitted.height) / 2, ImageImportHelper.swapRedAndBlueForStamp(fitted))
    RalvalorCoreBridge.endUndoMacro()
    commitLayerChanges()
    onDone()
}

/** The same import, called with the view model as an argument. */
@JvmName("importImageToNewLayerOf")
fun importImageToNewLayer(vm: PaintViewModel, bitmap: Bitmap, layerName: String, onDone: () -> Unit = {}) =
    vm.importImageToNewLayer(bitmap, layerName, onDone)
