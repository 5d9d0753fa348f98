package com.ralvalor.paint.core

import com.ralvalor.paint.model.ModelStatus

/**
 * Same effect as markDownloadDiscarded: status becomes NotDownloaded.
 */
internal fun markDownloadCancelled() {
    ShadingModelManager.setModelStatus(ModelStatus.NotDownloaded)
}
