/*
 * Fills a temporary file with a shading model, copying it from the app's bundled assets when
 * present or else trying each mirror URL in turn, and publishes progress on the main thread after
 * every chunk. Once a file larger than 5 MiB exists and the coroutine is still active, it replaces
 * the target file, records the preset in preferences and ShadingModelManager, and reports success.
 * Cancellation, errors and early stops each delete the temporary file and tell the manager which
 * case happened. The finally block deletes any temporary file still left over.
 */
package com.ralvalor.paint.core

import android.content.Context
import com.ralvalor.paint.model.ShadingModelPreset
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Cancellation is checked through the receiver scope's isActive, and all outcome callbacks go
 * through ShadingModelManager on Dispatchers.Main.
 */
internal suspend fun CoroutineScope.runShadingModelDownload(
    context: Context,
    preset: ShadingModelPreset,
    tempFile: File,
    targetFile: File,
    expectedSize: Long,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    try {
        val isBundled = try {
            // An error while listing assets counts as not bundled, so the download path runs
            // instead.
            context.assets.list("models")?.contains(preset.fileName) == true
        } catch (e: Exception) {
            false
        }

        if (isBundled) {
            context.assets.open("models/${preset.fileName}").use { input ->
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(128 * 1024)
                    var bytesRead: Int
                    var totalBytesRead = 0L

                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        // Stopping mid-copy leaves a partial file, which the isActive check after
                        // the copy discards.
                        if (!isActive) break
                        output.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead

                        // For example, 3 MiB copied of 12 MiB expected gives 25, and the result is
                        // clamped to 0..100.
                        val progressPercent = ((totalBytesRead * 100L) / expectedSize).toInt().coerceIn(0, 100)
                        withContext(Dispatchers.Main) {
                            ShadingModelManager.publishProgress(progressPercent, totalBytesRead, expectedSize)
                        }
                    }
                    output.flush()
                }
            }
        } else {
            var downloadSuccess = false
            var lastException: Exception? = null

            // Mirrors are tried in order, and the first one that yields a file larger than 5 MiB
            // ends the loop.
            val candidateUrls = ShadingModelManager.getMirrorsForPreset(preset)
            for (url in candidateUrls) {
                if (!isActive) break
                try {
                    val request = Request.Builder()
                        .url(url)
                        .build()

                    ShadingModelManager.okHttpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            // The throw is caught below, which deletes the partial file and moves
                            // on to the next mirror.
                            throw IllegalStateException("HTTP ${response.code}")
                        }

                        val body = response.body ?: throw IllegalStateException("Empty response body")
                        // contentLength() is -1 when the server sends no length, and expectedSize
                        // is then used for the percentage.
                        val totalFileLength = if (body.contentLength() > 0L) body.contentLength() else expectedSize

                        body.byteStream().use { input ->
                            FileOutputStream(tempFile).use { output ->
                                val buffer = ByteArray(64 * 1024)
                                var bytesRead: Int
                                var totalBytesRead = 0L

                                while (input.read(buffer).also { bytesRead = it } != -1) {
                                    if (!isActive) break
                                    output.write(buffer, 0, bytesRead)
                                    totalBytesRead += bytesRead

                                    val progressPercent = ((totalBytesRead * 100L) / totalFileLength).toInt().coerceIn(0, 100)
                                    withContext(Dispatchers.Main) {
                                        ShadingModelManager.publishProgress(progressPercent, totalBytesRead, totalFileLength)
                                    }
                                }
                                output.flush()
                            }
                        }
                    }

                    // The threshold is 5 × 1024 × 1024 = 5,242,880 bytes. A smaller file is not
                    // taken, and the next mirror's FileOutputStream truncates it.
                    if (isActive && tempFile.exists() && tempFile.length() > 5L * 1024L * 1024L) {
                        downloadSuccess = true
                        break
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so the outer catch can report it as a cancel, not a
                    // mirror failure.
                    if (e is CancellationException) throw e
                    if (tempFile.exists()) tempFile.delete()
                    lastException = e
                }
            }

            // When cancelled, no error is thrown and control falls to the discard branch below.
            if (!downloadSuccess && isActive) {
                throw lastException ?: IllegalStateException("All download mirrors failed")
            }
        }

        if (isActive) {
            // This repeats the size check so bundled copies are checked as well.
            if (!tempFile.exists() || tempFile.length() <= 5L * 1024L * 1024L) {
                throw IllegalStateException("Downloaded model file is corrupted or empty")
            }

            if (targetFile.exists()) {
                targetFile.delete()
            }

            if (!tempFile.renameTo(targetFile)) {
                throw IllegalStateException("Failed to move completed download file")
            }

            // Clearing use_custom makes this preset the active choice the next time the
            // preferences are read.
            val prefs = context.getSharedPreferences("shading_model_prefs", Context.MODE_PRIVATE)
            prefs.edit()
                .putString("selected_preset", preset.id)
                .putBoolean("use_custom", false)
                .apply()

            ShadingModelManager.currentPreset = preset
            ShadingModelManager.isCustomActive = false

            val modelName = "Depth Anything V2 (34MB)"
            withContext(Dispatchers.Main) {
                ShadingModelManager.reportDownloadSuccess(targetFile, modelName, preset, onSuccess)
            }
        } else {
            // A stop without an exception keeps no partial file and lets the manager drop its
            // download state.
            if (tempFile.exists()) tempFile.delete()
            withContext(Dispatchers.Main) {
                ShadingModelManager.discardPartialDownload()
            }
        }
    } catch (e: Exception) {
        if (tempFile.exists()) tempFile.delete()
        if (e is CancellationException) {
            // NonCancellable lets this switch to the main thread run even though the coroutine is
            // already cancelled.
            withContext(NonCancellable + Dispatchers.Main) {
                ShadingModelManager.onDownloadCancelled()
            }
        } else {
            withContext(Dispatchers.Main) {
                ShadingModelManager.reportDownloadError(e, onError)
            }
        }
    } finally {
        // After a successful rename tempFile no longer exists, so this only removes leftovers.
        if (tempFile.exists()) tempFile.delete()
    }
}
