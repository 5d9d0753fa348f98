/*
 * Publishes a Downloading status with the given progress and total, copying the byte count the
 * shared LongRef holds at call time.
 */
package com.ralvalor.paint.core

import com.ralvalor.paint.model.ModelStatus
import kotlin.jvm.internal.Ref

internal fun setDownloadingStatusOne(progress: Int, readTotal: Ref.LongRef, total: Long) {
    ShadingModelManager.setModelStatus(
        ModelStatus.Downloading(
            progress,
            readTotal.element,
            total
        )
    )
}
