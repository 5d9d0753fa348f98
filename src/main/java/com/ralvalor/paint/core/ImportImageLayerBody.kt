/*
 * Inserts a bitmap as a new centred layer and confirms with a toast naming it; the top-level
 * function wraps layer creation and stamping in one undo macro.
 */
package com.ralvalor.paint.core

import android.graphics.Bitmap
import com.ralvalor.paint.R

internal class ImportImageLayerBody(
    private val model: PaintViewModel,
    private val bitmap: Bitmap,
    private val layerName: String,
) {
    fun invoke() {
        importImageToNewLayer(model, bitmap, layerName) {
            model.showActionToast(R.string.toast_project_inserted_layer, R.drawable.ic_check, layerName)
        }
    }
}

/**
 * Adds [bitmap] as a new layer named [layerName] above the current one, centred on the canvas
 * (scaled down when larger than it), then runs [onDone].
 */
fun PaintViewModel.importImageToNewLayer(bitmap: Bitmap, layerName: String = "Image", onDone: () -> Unit = {}) {
    // The scale factor is capped at 1, so small images are never enlarged; e.g. 4000x2000 into a
    // 2000x2000 document gives s = 0.5.
    val s = minOf(1f, docWidth.toFloat() / bitmap.width, docHeight.toFloat() / bitmap.height)
    val fitted = if (s < 1f) {
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * s).toInt().coerceAtLeast(1), (bitmap.height * s).toInt().coerceAtLeast(1), true)
    } else bitmap
    // Grouping the layer add and the stamp makes them one undo step.
    RalvalorCoreBridge.beginUndoMacro("import image")
    RalvalorCoreBridge.addLayer(layerName)
    RalvalorCoreBridge.stampBitmap((docWidth - fitted.width) / 2, (docHeight - fitted.height) / 2, ImageImportHelper.swapRedAndBlueForStamp(fitted))
    RalvalorCoreBridge.endUndoMacro()
    commitLayerChanges()
    onDone()
}

/**
 * JvmName avoids a clash, since the extension compiles to the same static signature.
 */
@JvmName("importImageToNewLayerOf")
fun importImageToNewLayer(model: PaintViewModel, bitmap: Bitmap, layerName: String, onDone: () -> Unit) =
    model.importImageToNewLayer(bitmap, layerName, onDone)
