package com.ralvalor.paint.core

import android.graphics.Bitmap
import com.ralvalor.paint.R

internal class ImportImageLayerBody(
    private val model: PaintViewModel,
    private val bitmap: Bitmap,
    private val layerName: String,
) {
    fun invoke() {
        // The toast naming the layer is passed as a callback rather than shown here directly.
        importImageToNewLayer(model, bitmap, layerName) {
            model.showActionToast(R.string.toast_project_inserted_layer, R.drawable.ic_check, layerName)
        }
    }
}
