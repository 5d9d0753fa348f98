/*
 * Builds the same Downloading status as the One variant, from the LongRef's current byte count.
 */
package com.ralvalor.paint.core

import com.ralvalor.paint.model.ModelStatus
import kotlin.jvm.internal.Ref

internal fun setDownloadingStatusTwo(progress: Int, readTotal: Ref.LongRef, total: Long) {
    ShadingModelManager.setModelStatus(
        ModelStatus.Downloading(
            progress,
            readTotal.element,
            total
        )
    )
}
