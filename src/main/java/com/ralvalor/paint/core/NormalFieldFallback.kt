/*
 * Builds a normal field for shading: when asked to and given a non-empty model file, it tries
 * depth estimation first and derives normals from that depth. Otherwise it calls the CSP
 * generator. A null depth result, or any Throwable from the model path, also leads to the CSP
 * generator. So a caller always gets a field unless the CSP generator itself throws.
 */
package com.ralvalor.paint.core

import android.graphics.Bitmap
import android.util.Log
import java.io.File

/**
 * 法线场生成（带降级）：
 * - 若 [useAiModel] 为 true，且 [modelFile] 存在且非空，则优先走 ONNX 深度估计；
 * - 若任一环节失败，则平滑降级到 CSP 法线场。
 */
internal suspend fun computeNormalFieldWithFallback(
    useAiModel: Boolean,
    modelFile: File?,
    baseBitmap: Bitmap,
    lineBitmap: Bitmap,
    targetResolution: Int,
    volumeSmoothness: Float
): ShadingAssistEngine.NormalField {
    // A null, missing or zero-length model file skips the model path silently, with no log entry.
    if (useAiModel && modelFile != null && modelFile.exists() && modelFile.length() > 0L) {
        try {
            val depth = ShadingAssistEngine.estimateRawDepth(
                baseBitmap,
                lineBitmap,
                modelFile,
                targetResolution
            )
            // A null depth falls through to the CSP generator without logging, unlike a thrown
            // failure.
            if (depth != null) {
                return ShadingAssistEngine.computeNormalFieldFromDepth(depth, volumeSmoothness)
            }
        } catch (t: Throwable) {
            // Catching Throwable also routes errors such as OutOfMemoryError into the fallback
            // instead of letting them propagate.
            Log.w("ShadingAssistEngine", "ONNX inference failed, smoothly falling back to CSP normal field", t)
        }
    }
    // The fallback reads only the base bitmap; the line art bitmap is used only by the model path.
    return ShadingAssistEngine.generateCspNormalField(
        baseBitmap = baseBitmap,
        volumeSmoothness = volumeSmoothness,
        targetResolution = targetResolution
    )
}
