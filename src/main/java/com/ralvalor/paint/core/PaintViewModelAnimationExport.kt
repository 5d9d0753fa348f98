/*
 * Renders a range of animation frames from the native core into bitmaps, passes them to an
 * encoding session, and then places the encoded file in the media store, at a caller-chosen URI,
 * or in the cache for sharing. exportAnimationToGallery and shareAnimation each choose a target
 * file and call exportAnimation; the gallery path chains saveExportFileToGalleryAsync from its
 * success callback. During rendering, exportAnimation changes shared native state (current time,
 * onion-skin suppression, background layer visibility) and restores it in its finally block. File
 * copies run on their own named threads, and every callback is posted to mainHandler.
 */
package com.ralvalor.paint.core

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.ralvalor.paint.R
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// --- 播放导出 ---

fun sanitizeExportFileName(raw: String): String {
    // Whitespace-only input counts as blank, so it falls back to the default name before trimming.
    val trimmed = raw.ifBlank { "RalvalorPaint" }.trim()
    // Each character outside ASCII letters and digits, underscore, hyphen and the CJK range
    // becomes an underscore, keeping the length; e.g. "my doc.v2" gives "my_doc_v2".
    return trimmed.replace(Regex("[^a-zA-Z0-9_\\u4e00-\\u9fa5-]"), "_").ifBlank { "RalvalorPaint" }
}

/**
 * Returns output width and height: first the scaled base size, then format limits, with every side
 * at least 2 pixels.
 */
fun computeExportDimensions(baseW: Int, baseH: Int, scale: Float, format: String): Pair<Int, Int> {
    val w0 = max(2, baseW)
    val h0 = max(2, baseH)
    // Scale is clamped to 0.1–1, so export only shrinks or keeps the canvas size.
    val clamped = scale.coerceIn(0.1f, 1f)
    var w = max(2, (w0 * clamped).roundToInt())
    var h = max(2, (h0 * clamped).roundToInt())
    when (format.lowercase(Locale.ROOT)) {
        "mp4" -> {
            // MP4 sides are floored to multiples of 16 with a minimum of 16; e.g. 1000x750 at
            // scale 1 becomes 992x736.
            w = max(16, (w / 16) * 16)
            h = max(16, (h / 16) * 16)
            // Above 3840x2160, both sides shrink by the smaller ratio and are floored to 16 again;
            // e.g. 4096x4096 gives s=0.52734375 and ends at 2160x2160.
            if (w > 3840 || h > 2160) {
                val s = min(3840f / w, 2160f / h)
                w = max(16, (w * s).toInt() / 16 * 16)
                h = max(16, (h * s).toInt() / 16 * 16)
            }
        }
        "gif" -> {
            val limit = 1920
            val largest = max(w, h)
            // GIF caps the longest side at 1920 and keeps the aspect ratio; e.g. 3000x1500 gives
            // s=0.64, so 1920x960.
            if (largest > limit) {
                val s = limit / largest.toFloat()
                w = max(2, (w * s).roundToInt())
                h = max(2, (h * s).roundToInt())
            }
        }
        else -> {
            // All other formats cap the longest side at 3840 in the same way.
            val limit = 3840
            val largest = max(w, h)
            if (largest > limit) {
                val s = limit / largest.toFloat()
                w = max(2, (w * s).roundToInt())
                h = max(2, (h * s).roundToInt())
            }
        }
    }
    return w to h
}

/**
 * Copies an exported temp file into the shared Pictures or Movies collection under a RalvalorPaint
 * folder, reporting the new content URI or an error message on the main thread.
 */
fun PaintViewModel.saveExportFileToGalleryAsync(
    tempFile: File,
    fileName: String,
    isGif: Boolean,
    onSuccess: (Uri) -> Unit,
    onError: (String) -> Unit
) {
    val mimeType = if (isGif) "image/gif" else "video/mp4"
    val dirType = if (isGif) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES
    Thread(
        {
            var legacyFile: File? = null
            var pendingUri: Uri? = null
            try {
                // Below Android Q, writing to public storage needs WRITE_EXTERNAL_STORAGE; without
                // it, the temp file is dropped and an error is posted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(
                            appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        tempFile.delete()
                        mainHandler.post { onError(getString(R.string.replay_export_err_storage_permission)) }
                        return@Thread
                    }
                }
                val resolver = appContext.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // On Q and later, IS_PENDING=1 keeps the new entry hidden until its bytes
                        // are written and the flag is cleared.
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "$dirType/RalvalorPaint")
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    } else {
                        // Before Q, the file is copied straight into the public directory and its
                        // path goes into the DATA column; legacyFile is kept so failures can
                        // delete the copy.
                        @Suppress("DEPRECATION")
                        val dir = File(Environment.getExternalStoragePublicDirectory(dirType), "RalvalorPaint")
                        dir.mkdirs()
                        val target = File(dir, fileName)
                        legacyFile = target
                        tempFile.inputStream().use { input ->
                            target.outputStream().use { output -> input.copyTo(output) }
                        }
                        @Suppress("DEPRECATION")
                        put(MediaStore.MediaColumns.DATA, target.absolutePath)
                    }
                }
                // GIFs go into the images collection and MP4s into video; a null insert deletes
                // both copies and reports a creation error.
                val uri = resolver.insert(
                    if (isGif) MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    else MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    values,
                ) ?: run {
                    tempFile.delete()
                    legacyFile?.delete()
                    mainHandler.post { onError(getString(R.string.replay_export_err_gallery_create)) }
                    return@Thread
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // pendingUri stays set only while the row is half-written, so the catch block
                    // deletes that row on failure.
                    pendingUri = uri
                    resolver.openOutputStream(uri)?.use { out ->
                        tempFile.inputStream().use { input -> input.copyTo(out) }
                    } ?: throw RuntimeException(getString(R.string.replay_export_err_gallery_create))
                    // Clearing values before setting IS_PENDING=0 makes the update touch only that
                    // column, which publishes the entry.
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                    pendingUri = null
                }
                // The temp file is removed only after its content is in the gallery.
                tempFile.delete()
                try {
                    // The media scan uses the legacy path, or else the DATA path queried from the
                    // new row; it is skipped when neither exists.
                    var scanPath: String? = legacyFile?.absolutePath
                    if (scanPath == null) {
                        resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                            if (cursor.moveToFirst()) scanPath = cursor.getString(0)
                        }
                    }
                    if (scanPath != null) {
                        MediaScannerConnection.scanFile(appContext, arrayOf(scanPath), arrayOf(mimeType), null)
                    }
                } catch (e: Exception) {
                    // 媒体扫描失败不影响已保存的结果
                }
                mainHandler.post { onSuccess(uri) }
            } catch (e: Exception) {
                // A failure at any step removes the temp file, any legacy copy and any
                // still-pending row before reporting the exception text.
                tempFile.delete()
                legacyFile?.delete()
                pendingUri?.let { runCatching { appContext.contentResolver.delete(it, null, null) } }
                mainHandler.post { onError(getString(R.string.replay_export_err_gallery_save, e.message ?: e.javaClass.simpleName)) }
            }
        },
        "ralvalor-gallery-io",
    ).start()
}

/** 将临时导出文件写入目标 URI，完成后删除临时文件。 */
fun PaintViewModel.copyExportFileToUriAsync(
    tempFile: File,
    targetUri: Uri,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    // Runs on its own thread; a null output stream counts as failure, and the temp file is deleted
    // whichever way the copy ends.
    Thread(
        {
            try {
                appContext.contentResolver.openOutputStream(targetUri)?.use { out ->
                    tempFile.inputStream().use { input -> input.copyTo(out) }
                } ?: throw RuntimeException(getString(R.string.replay_export_err_finalize))
                tempFile.delete()
                mainHandler.post { onSuccess() }
            } catch (e: Exception) {
                tempFile.delete()
                val detail = e.message ?: e.javaClass.simpleName
                mainHandler.post { onError(getString(R.string.replay_export_err_failed, detail)) }
            }
        },
        "ralvalor-saf-io",
    ).start()
}

/**
 * 播放导出：遍历帧范围，逐帧渲染到 Bitmap 后交给编码会话。
 * 在 [runCore] 中执行；编码在本线程同步完成。
 */
fun PaintViewModel.exportAnimation(
    options: AnimationExportOptions,
    targetFile: File,
    isCancelled: () -> Boolean = { false },
    onProgress: (current: Int, total: Int, stage: String) -> Unit = { _, _, _ -> },
    onSuccess: (File) -> Unit,
    onError: (String) -> Unit
) {
    val format = options.format.lowercase(Locale.ROOT)
    val scale = options.scale.coerceIn(0.1f, 1f)
    // Transparent background is ignored for MP4 and honoured for the other formats.
    val transparentBg = options.transparentBg && format != "mp4"

    runCore(false) {
        // Saved so the finally block can put the animation back where the user had it.
        val savedTime = anim.currentTime
        val start = options.startFrame.coerceAtLeast(0)
        // End is raised to at least start, so an inverted range exports the single start frame.
        val end = options.endFrame.coerceAtLeast(start)
        val rawFrames = (start..end).toList()
        if (rawFrames.isEmpty()) {
            mainHandler.post { onError(getString(R.string.replay_export_err_empty_frames)) }
            return@runCore
        }
        val framerate = anim.framerate.coerceAtLeast(1)
        // MP4 帧数不足 framerate 时重复整段补帧。
        val frames: List<Int> = if (format == "mp4" && framerate > 0 && rawFrames.size < framerate) {
            // This is a ceiling division; e.g. framerate 24 with 5 frames gives
            // repeats=(24+4)/5=5, so 25 frames are encoded.
            val repeats = (framerate + rawFrames.size - 1) / rawFrames.size
            buildList {
                repeat(repeats) { addAll(rawFrames) }
            }
        } else {
            rawFrames
        }
        val total = frames.size

        // The background is the first flagged layer, or else the first layer; it is hidden only
        // when transparency is requested and it was visible, and bgWasVisible decides whether it
        // is shown again afterwards.
        val bgLayer = layers.firstOrNull { it.isBackground } ?: layers.firstOrNull()
        val bgIdx = bgLayer?.index ?: -1
        val bgWasVisible = if (bgIdx >= 0) RalvalorCoreBridge.layerVisible(bgIdx) else false
        if (transparentBg && bgIdx >= 0 && bgWasVisible) {
            RalvalorCoreBridge.setLayerVisible(bgIdx, false)
        }

        val baseW = max(2, coreW)
        val baseH = max(2, coreH)
        val (outW, outH) = computeExportDimensions(baseW, baseH, scale, format)
        // When the output size differs from the core size, each frame is rendered at full size and
        // then drawn into a second bitmap with filtering.
        val needsScale = outW != baseW || outH != baseH

        val sink = FrameEncodingSession(
            vm = this,
            format = format,
            targetFile = targetFile,
            targetW = outW,
            targetH = outH,
            fps = framerate,
            loopGif = anim.loopPlayback,
            transparentGif = transparentBg,
        )
        var fullBitmap: Bitmap? = null
        var scaledBitmap: Bitmap? = null
        try {
            // Both bitmaps are made once and reused for every frame, so the sink receives the same
            // Bitmap object on every call.
            fullBitmap = Bitmap.createBitmap(baseW, baseH, Bitmap.Config.ARGB_8888)
            scaledBitmap =
                if (needsScale) Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888) else null
            val scaledCanvas = scaledBitmap?.let { Canvas(it) }
            val scalePaint = if (needsScale) Paint(Paint.FILTER_BITMAP_FLAG) else null
            val srcRect = Rect(0, 0, baseW, baseH)
            val dstRect = Rect(0, 0, outW, outH)

            // Onion skins are off during rendering; the finally block sets them back from the
            // playback and shift-trace state.
            RalvalorCoreBridge.setOnionSkinSuppressed(true)
            sink.start()

            frames.forEachIndexed { frameIndex, frame ->
                if (isCancelled()) throw InterruptedException(getString(R.string.replay_export_err_cancelled))
                // Progress is 1-based: the first frame reports 1 of total.
                mainHandler.post {
                    onProgress(
                        frameIndex + 1,
                        total,
                        getString(R.string.replay_export_stage_rendering_frame, frameIndex + 1, total),
                    )
                }
                RalvalorCoreBridge.setAnimationCurrentTime(frame, false)
                RalvalorCoreBridge.renderToBuffer(fullBitmap, clearNegative = true, backgroundBitmap = null)
                val source: Bitmap = if (needsScale && scaledBitmap != null && scaledCanvas != null) {
                    // The scaled bitmap is cleared first, so transparent areas do not keep pixels
                    // from the previous frame.
                    scaledCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    scaledCanvas.drawBitmap(fullBitmap, srcRect, dstRect, scalePaint)
                    scaledBitmap
                } else {
                    fullBitmap
                }
                sink.addFrame(source, isCancelled, frame)
            }

            mainHandler.post {
                onProgress(total, total, getString(R.string.replay_export_stage_finalizing))
            }
            // finish also receives isCancelled, so cancelling during finalizing also reaches the
            // InterruptedException branch when finish throws it.
            sink.finish(isCancelled)
            mainHandler.post { onSuccess(targetFile) }
        } catch (e: InterruptedException) {
            // A cancelled or failed export deletes the partial target file, so onSuccess is the
            // only outcome that leaves a file behind.
            targetFile.delete()
            mainHandler.post { onError(getString(R.string.replay_export_err_cancelled)) }
        } catch (e: Exception) {
            targetFile.delete()
            val detail = e.message ?: e.javaClass.simpleName
            mainHandler.post {
                onError(getString(R.string.replay_export_err_failed, detail))
            }
        } finally {
            // Cleanup runs on every outcome: it closes the sink, frees the bitmaps, restores
            // background visibility and time on the native side, and marks the display buffer for
            // refresh.
            sink.closeQuietly()
            fullBitmap?.recycle()
            scaledBitmap?.recycle()
            if (transparentBg && bgIdx >= 0 && bgWasVisible) {
                RalvalorCoreBridge.setLayerVisible(bgIdx, true)
            }
            // 导出结束后恢复当前动画时间。
            RalvalorCoreBridge.setAnimationCurrentTime(savedTime, false)
            RalvalorCoreBridge.setOnionSkinSuppressed(anim.isPlaying || anim.shiftTraceActive)
            displayBufferInvalid = true
            // The view-model time and layer list are updated on the main thread after the native
            // state has been restored.
            mainHandler.post {
                anim.currentTime = savedTime
                syncLayersFromNative()
            }
        }
    }
}

/** 导出 GIF/MP4 到系统图库（Pictures/Movies/RalvalorPaint）。 */
fun PaintViewModel.exportAnimationToGallery(
    options: AnimationExportOptions,
    isCancelled: () -> Boolean = { false },
    onProgress: (current: Int, total: Int, stage: String) -> Unit = { _, _, _ -> },
    onSuccess: (Uri) -> Unit,
    onError: (String) -> Unit = { },
) {
    val fmt = options.format.lowercase(Locale.ROOT)
    // Only GIF and MP4 can go to the gallery; any other format is rejected before any rendering.
    if (fmt != "gif" && fmt != "mp4") {
        mainHandler.post { onError(getString(R.string.replay_export_err_gallery_format)) }
        return
    }
    val isGif = fmt == "gif"
    // The timestamp makes each export name unique, and the same name serves as both the cache temp
    // file and the gallery display name.
    val displayName = "${sanitizeExportFileName(docName)}_anim_${System.currentTimeMillis()}.$fmt"
    val tempFile = File(appContext.cacheDir, displayName)
    // exportAnimation posts onSuccess to the main thread, so this progress update and the start of
    // the gallery copy run there.
    exportAnimation(
        options = options,
        targetFile = tempFile,
        isCancelled = isCancelled,
        onProgress = onProgress,
        onSuccess = { file ->
            onProgress(1, 1, getString(R.string.replay_export_stage_saving_gallery))
            saveExportFileToGalleryAsync(file, displayName, isGif, onSuccess, onError)
        },
        onError = onError,
    )
}

/** 导出到 cache 后返回 [File]，用于分享。 */
fun PaintViewModel.shareAnimation(
    options: AnimationExportOptions,
    isCancelled: () -> Boolean = { false },
    onProgress: (current: Int, total: Int, stage: String) -> Unit = { _, _, _ -> },
    onSuccess: (File) -> Unit,
    onError: (String) -> Unit = { },
) {
    val fmt = options.format.lowercase(Locale.ROOT)
    // Share files use a fixed name per document with no timestamp, so a new share overwrites the
    // previous one; the format is not checked here.
    val shareDir = File(appContext.cacheDir, "share_anim").apply { mkdirs() }
    val base = sanitizeExportFileName(docName)
    val out = File(shareDir, "${base}_anim.$fmt")
    exportAnimation(
        options = options,
        targetFile = out,
        isCancelled = isCancelled,
        onProgress = onProgress,
        onSuccess = onSuccess,
        onError = onError,
    )
}
