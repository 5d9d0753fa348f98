/*
 * Routes incoming URIs: brush files are queued on the model for later handling, while other files
 * either go to the open canvas or are imported as documents.
 */
package com.ralvalor.paint.core

import android.content.Context
import android.net.Uri
import com.ralvalor.paint.R

internal class HandleIncomingUrisBody(
    private val brushUris: List<Uri>,
    private val model: PaintViewModel,
    private val otherUris: List<Uri>,
    private val context: Context,
) {
    fun invoke() {
        if (brushUris.isNotEmpty()) model.pendingExternalBrushUris = brushUris
        if (otherUris.isNotEmpty()) {
            // On the painting page, anything other than one image file is imported and a toast
            // says it went to the gallery; on other pages no action toast is shown here.
            if (model.currentPage == Page.PAINTING) {
                // 单张图片直接交由画板处理。
                if (otherUris.size == 1 && isImageFile(context, otherUris[0])) {
                    model.pendingExternalImageUri = otherUris[0]
                } else {
                    importDocuments(model, otherUris, context)
                    model.showActionToast(R.string.toast_project_imported_to_gallery, R.drawable.ic_import)
                }
            } else {
                importDocuments(model, otherUris, context)
            }
        }
    }
}
