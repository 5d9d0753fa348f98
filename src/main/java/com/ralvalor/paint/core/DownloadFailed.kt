/*
 * Sets an error status and reports the same message, falling back when the exception has none.
 */
package com.ralvalor.paint.core

import com.ralvalor.paint.model.ModelStatus

internal fun markDownloadFailed(e: Exception, onError: (String) -> Unit) {
    ShadingModelManager.setModelStatus(ModelStatus.Error(e.message ?: "Download failed"))
    onError(e.message ?: "Download failed")
}
