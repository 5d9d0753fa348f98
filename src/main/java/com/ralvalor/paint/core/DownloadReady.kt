/*
 * Marks the model Ready with the file's absolute path, display name and preset, then runs the
 * success callback.
 */
package com.ralvalor.paint.core

import com.ralvalor.paint.model.ModelStatus
import com.ralvalor.paint.model.ShadingModelPreset
import java.io.File

internal fun markDownloadReady(
    targetFile: File,
    displayName: String,
    preset: ShadingModelPreset,
    onSuccess: () -> Unit
) {
    ShadingModelManager.setModelStatus(
        ModelStatus.Ready(
            targetFile.absolutePath,
            false,
            displayName,
            preset
        )
    )
    onSuccess()
}
