/*
 * Resets the shared model status to NotDownloaded.
 */
package com.ralvalor.paint.core

import com.ralvalor.paint.model.ModelStatus

internal fun markDownloadDiscarded() {
    ShadingModelManager.setModelStatus(ModelStatus.NotDownloaded)
}
