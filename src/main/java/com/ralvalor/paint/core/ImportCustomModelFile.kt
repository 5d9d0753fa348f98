/*
 * Copies a content URI into a temp file in the model directory and renames it over the fixed
 * custom model file. It then records the custom choice in preferences and in ShadingModelManager,
 * and notifies on the main thread.
 */
package com.ralvalor.paint.core

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从外部 URI 导入自定义模型文件（.onnx）。
 * 复制到内部存储并设为自定义模型。
 */
internal suspend fun importCustomModelFile(context: Context, uri: Uri): Result<File> = withContext(Dispatchers.IO) {
    // Any exception below, including from the main-thread notification, becomes a failed Result.
    runCatching {
        val modelDir = ShadingModelManager.getModelDir(context)
        val modelFile = File(modelDir, "custom_shading.onnx")
        val tempFile = File(modelDir, "custom_shading.onnx.tmp")
        // A null stream from the resolver reaches the elvis branch and fails the import.
        context.contentResolver.openInputStream(uri)?.use { input ->
            tempFile.outputStream().use { output ->
                input.copyTo(output)
                output.flush()
            }
        } ?: throw IllegalArgumentException("Cannot open content URI: $uri")
        // An empty copy is rejected before any existing model file is touched.
        if (!tempFile.exists() || tempFile.length() <= 0) throw IllegalStateException("Imported file is empty")
        if (modelFile.exists()) modelFile.delete()
        if (!tempFile.renameTo(modelFile)) throw IllegalStateException("Failed to save imported model")
        val prefs = context.getSharedPreferences("shading_model_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("use_custom", true).apply()
        ShadingModelManager.setCustomActive(true)
        withContext(Dispatchers.Main) {
            notifyCustomModelImported(modelFile)
        }
        modelFile
    }
}
