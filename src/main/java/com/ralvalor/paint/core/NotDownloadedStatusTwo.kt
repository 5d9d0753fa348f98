package com.ralvalor.paint.core

import com.ralvalor.paint.model.ModelStatus

/**
 * Same effect as setNotDownloadedStatusOne: status becomes NotDownloaded.
 */
internal fun setNotDownloadedStatusTwo() {
    ShadingModelManager.setModelStatus(ModelStatus.NotDownloaded)
}
