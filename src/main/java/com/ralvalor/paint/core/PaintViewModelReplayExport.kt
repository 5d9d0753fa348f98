/*
 * Turns a recorded paint session into an animated export by re-dispatching its event stream
 * against the core document and capturing frames at chosen events. exportReplay makes two passes
 * over the same session reader. The first pass only counts frame-worthy events in the selected
 * time range. The second pass replays them, renders the core buffer, composites the cursor and
 * watermark onto a scaled bitmap, feeds frames to FrameEncodingSession, and ends with held final
 * frames. The gallery, URI and share entry points each render into a cache file through
 * exportReplay, then pass that file on in their success callback.
 */
package com.ralvalor.paint.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.SystemClock
import com.ralvalor.paint.R
import com.ralvalor.paint.core.export.ExportProfiler
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** 导出管线性能调优开关（默认开启增量渲染）。 */
var exportIncremental: Boolean = true

/**
 * Decides whether an event earns a frame. STROKE_END and the four other completing types reset the
 * move counter and always count. STROKE_MOVE counts only on every fourth move since the last
 * reset: moves 1–3 return false, move 4 returns true, move 8 returns true. The counter lives in a
 * one-element array so it persists across calls. The counting pass and the render pass each use a
 * fresh array, so they must see the same event sequence to agree.
 */
private fun isReplayVisualCheckpoint(type: Int, randomMoveCount: IntArray): Boolean =
    when (type) {
        PaintRecorder.STROKE_END, PaintRecorder.TOOL_OP, PaintRecorder.ENCLOSE_FILL, PaintRecorder.BRUSH_SELECT, PaintRecorder.PATTERN_FILL -> {
            randomMoveCount[0] = 0
            true
        }
        PaintRecorder.STROKE_MOVE -> {
            randomMoveCount[0] += 1
            randomMoveCount[0] % 4 == 0
        }
        else -> false
    }

/**
 * Counting pass over the whole stream from position 0. It uses the same time accumulation and the
 * same end cut as the render loop. The result is never below 1 because the render loop divides by
 * it. The reader is left wherever the loop stopped, so the caller rewinds before replaying.
 */
private fun countVisualCheckpointsInRange(
    session: ReplaySession,
    startMs: Long,
    endMs: Long,
    isCancelled: () -> Boolean,
): Int {
    val reader = session.reader
    reader.setPos(0)
    var running = 0L
    var checkpoints = 0
    var rawIndex = 0
    val randomMoveCount = IntArray(1)
    while (reader.remaining() > 0) {
        // Cancellation is polled only on rawIndex 0, 4096, 8192 and so on, which keeps the check
        // cheap on long streams.
        if (((rawIndex++) and 4095) == 0 && isCancelled()) {
            throw InterruptedException("cancelled")
        }
        val type = reader.u8()
        val dt = reader.varint()
        running += ReplayTimeline.effectiveDt(dt, session.idleCapMs)
        // The cut applies only when a real end before totalMs was chosen. The event that crosses
        // endMs is neither read nor counted. When endMs equals totalMs, the whole stream is read.
        if (session.totalMs > 0L && running > endMs && endMs < session.totalMs) break
        // The payload is skipped rather than dispatched, so this pass leaves the document
        // untouched.
        skipReplayEventPayload(type, reader, session.version)
        if (running >= startMs && isReplayVisualCheckpoint(type, randomMoveCount)) checkpoints++
    }
    return max(1, checkpoints)
}

/**
 * Validates the session, clamps the options and builds the watermark text on the calling thread.
 * The rest runs inside runCore. Every outcome reaches the caller through mainHandler posts:
 * progress, onSuccess with targetFile, or onError.
 */
fun PaintViewModel.exportReplay(
    options: ReplayExportOptions,
    targetFile: File,
    isCancelled: () -> Boolean = { false },
    onProgress: (Int, Int, String) -> Unit = { _, _, _ -> },
    onSuccess: (File) -> Unit,
    onError: (String) -> Unit,
) {
    val session = replaySession
    if (session == null || session.eventCount <= 0) {
        mainHandler.post { onError(getString(R.string.replay_export_err_no_data)) }
        return
    }

    pauseReplay()
    // Captured before the export rewinds the session, so release() can seek back to where the user
    // was.
    val restoreFraction = session.progress.coerceIn(0f, 1f)
    val format = options.format.lowercase()
    val isGif = format == "gif"
    // Clamps the options. GIF fps is held to 8–24, so 30 becomes 24; other formats are held to
    // 15–60. If start is 0.5 and end is 0.3, end becomes 0.51.
    val exportScale = options.scale.coerceIn(0.1f, 1f)
    val fps = options.fps.coerceIn(if (isGif) 8 else 15, if (isGif) 24 else 60)
    val startFraction = options.startFraction.coerceIn(0f, 0.99f)
    val endFraction = options.endFraction.coerceIn(startFraction + 0.01f, 1f)
    val watermark = if (options.showWatermark) {
        val authorName = authorProfile.name.trim().ifEmpty { authorProfile.nickname.trim() }
        val copyright = authorProfile.copyright.trim()
        when {
            authorName.isNotEmpty() -> "© $authorName · RalvalorPaint"
            copyright.isNotEmpty() -> copyright
            docName.isNotBlank() -> "${docName.trim()} · RalvalorPaint"
            else -> "RalvalorPaint"
        }
    } else ""

    runCore(false) {
        // The session may have been replaced between scheduling and running. Exporting the new one
        // would mix data, so this reports no data instead.
        if (replaySession !== session) {
            mainHandler.post { onError(getString(R.string.replay_export_err_no_data)) }
            return@runCore
        }

        val sourceW = max(2, session.docW)
        val sourceH = max(2, session.docH)
        val (width, height) = computeExportDimensions(sourceW, sourceH, exportScale, format)

        // Holds the current core-sized frame bitmap. captureAndEncodeFrame may swap it when the
        // core size changes, and release() recycles whichever bitmap is current then.
        val frameBitmapRef = Ref.ObjectRef<Bitmap?>()
        var exportBitmap: Bitmap? = null
        val encoder = FrameEncodingSession(this, format, targetFile, width, height, fps, true, false)

        // Called from finally, so it runs on success, failure and cancellation. It closes the
        // encoder, frees both bitmaps, marks the display buffer invalid and seeks the session back
        // to restoreFraction if the session is unchanged.
        fun release() {
            encoder.closeQuietly()
            frameBitmapRef.element?.recycle()
            exportBitmap?.recycle()
            displayBufferInvalid = true
            if (replaySession === session) seekLocked(session, restoreFraction)
        }

        try {
            mainHandler.post {
                onProgress(0, 100, getString(R.string.replay_export_stage_analyzing))
            }
            // Allocated at document size at first; it is replaced at the first capture if the core
            // reports a different size.
            frameBitmapRef.element = Bitmap.createBitmap(sourceW, sourceH, Bitmap.Config.ARGB_8888)
            exportBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(exportBitmap!!)
            val dstPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            val src = Rect(0, 0, sourceW, sourceH)
            val dst = RectF(0f, 0f, width.toFloat(), height.toFloat())
            val cursorHalo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                // Cursor stroke widths scale with the shorter output side. At 1080 px the halo is
                // 4.86 px wide and the ring 3.24 px.
                strokeWidth = max(2f, min(width, height) * 0.0045f)
                color = 0xAA000000.toInt()
            }
            val cursorRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = max(1.5f, min(width, height) * 0.003f)
                color = 0xEEFFFFFF.toInt()
            }
            val cursorFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = 0xFFFFFFFF.toInt()
            }
            // With a shorter side of 1080 px, the text is 23.76 px, horizontal padding 15.4 px,
            // vertical padding 9.0 px and margin 17.8 px.
            val watermarkTextSize = max(11f, min(width, height) * 0.022f)
            val watermarkPadX = watermarkTextSize * 0.65f
            val watermarkPadY = watermarkTextSize * 0.38f
            val watermarkMargin = watermarkTextSize * 0.75f
            val watermarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xE6FFFFFF.toInt()
                textSize = watermarkTextSize
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                setShadowLayer(3f, 0f, 1f, 0x99000000.toInt())
            }
            val watermarkBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = 0x66141318
            }
            // Measured once because the text never changes during the export.
            val watermarkTextWidth = if (watermark.isNotEmpty()) {
                watermarkPaint.measureText(watermark)
            } else {
                0f
            }
            val watermarkRect = RectF()

            // ── 帧数：按视觉事件密度自适应，而不是按原始事件逐条输出 ──
            val startMs = (session.totalMs * startFraction).toLong()
            // Near the end, the exact totalMs is used. This avoids float rounding dropping the
            // last events and also disables the end cut in both loops.
            val endMs = if (endFraction >= 0.999f) session.totalMs else (session.totalMs * endFraction).toLong()
            val selectionFraction = (endFraction - startFraction).coerceIn(0.05f, 1f)
            val visualCheckpointCount = countVisualCheckpointsInRange(session, startMs, endMs, isCancelled)
            // With an explicit duration, the target is durationSec × fps, but at least fps.
            // Otherwise it is selected milliseconds / 1000 / speed (speed floored at 0.5) × fps,
            // clamped to fps..1800. Example: 120000 ms, full range, speed 2, fps 30 gives 60 s and
            // 1800 frames; at fps 15 it gives 900.
            val targetFrameCount = if (options.durationSec > 0) {
                max(fps, options.durationSec * fps)
            } else {
                val targetPlaybackSec = if (session.totalMs > 0L) {
                    ((session.totalMs * selectionFraction) / 1000f / session.speed.coerceAtLeast(0.5f))
                } else {
                    15f
                }
                (targetPlaybackSec * fps)
                    .roundToInt()
                    .coerceIn(fps, 1800)
            }
            // Never exceeds the checkpoint count, so each frame shows at least one new checkpoint.
            // With 500 checkpoints and a target of 900, 500 frames are rendered.
            val frameCount = min(visualCheckpointCount, targetFrameCount).coerceAtLeast(1)
            // One second of held final frames when requested.
            val holdFrames = if (options.holdEndFrames) max(1, fps) else 0
            val actualTotalFrames = frameCount + holdFrames

            // Second pass: the document is reset, the reader rewound and the clock zeroed, so
            // events are re-applied from the very beginning.
            resetReplayDocLocked(session, false)
            val reader = session.reader
            reader.setPos(0)
            session.currentMs = 0L
            val profiler = ExportProfiler()
            profiler.start()
            val encStart = SystemClock.elapsedRealtime()
            var lastProgressUpdateMs = 0L

            // Runs the block and adds its elapsed nanoseconds via [add], also when it throws.
            fun timeNs(add: (Long) -> Unit, block: () -> Unit) {
                val startNs = SystemClock.elapsedRealtimeNanos()
                try {
                    block()
                } finally {
                    add(SystemClock.elapsedRealtimeNanos() - startNs)
                }
            }

            // Throttles progress updates. The ETA is shown only after 500 ms and before the last
            // frame, computed as remaining frames × average ms per frame. For example, frame 100
            // of 500 after 20 s gives 400 × 0.2 s = 80 s.
            fun postProgressThrottled(current: Int, total: Int, label: String, force: Boolean = false) {
                val now = SystemClock.elapsedRealtime()
                // At most one update per 100 ms unless forced or finished.
                if (!force && now - lastProgressUpdateMs < 100L && current < total) return
                lastProgressUpdateMs = now
                val elapsed = now - encStart
                val etaSec = if (current > 0 && current < total && elapsed > 500) {
                    val remaining = (total - current) * (elapsed.toDouble() / current) / 1000.0
                    remaining.roundToInt().coerceAtLeast(1)
                } else {
                    0
                }
                val stageText = if (etaSec > 0) {
                    getString(R.string.replay_export_stage_rendering_frame_eta, current, total, etaSec)
                } else {
                    label
                }
                mainHandler.post { onProgress(current, total, stageText) }
            }
            val lastUiBuffer = IntArray(4)
            // Starts dirty so the first render is a full sync.
            var isBufferDirty = true
            // The encoder is started before any frame is added.
            encoder.start()

            // Renders the core into the frame bitmap, composites it when needed and encodes it
            // repeat times. It checks cancellation first.
            fun captureAndEncodeFrame(frameIndex: Int, drawCursor: Boolean, repeat: Int = 1) {
                if (isCancelled()) {
                    throw InterruptedException(getString(R.string.replay_export_err_cancelled))
                }
                // The core size can differ from the current bitmap. In that case the bitmap is
                // recreated and marked dirty, which forces a full sync into the fresh pixels.
                val coreW = max(1, coreW)
                val coreH = max(1, coreH)
                val frameBitmap = frameBitmapRef.element?.takeIf {
                    it.width == coreW && it.height == coreH
                } ?: run {
                    frameBitmapRef.element?.recycle()
                    Bitmap.createBitmap(coreW, coreH, Bitmap.Config.ARGB_8888).also {
                        frameBitmapRef.element = it
                        isBufferDirty = true
                    }
                }
                // Full render on the first frame or after the buffer was invalidated; otherwise incremental.
                val fullSync = if (isBufferDirty || !exportIncremental) true else frameIndex == 1
                isBufferDirty = false
                fun render() {
                    profiler.renderCalls++
                    if (fullSync) {
                        profiler.renderFull++
                    } else {
                        profiler.renderIncremental++
                    }
                    // A false result is only counted. The frame is still encoded with whatever the
                    // bitmap already holds.
                    if (!RalvalorCoreBridge.renderToBuffer(frameBitmap, fullSync, lastUiBuffer)) {
                        profiler.renderSkips++
                    }
                }
                if (!profiler.enabled) {
                    render()
                } else {
                    timeNs({ profiler.renderNs += it }) { render() }
                }
                // Fast path: with no cursor, no watermark, matching size and an opaque bitmap, the
                // core bitmap goes straight to the encoder and composition is skipped.
                if (!options.showBrushCursor && watermark.isEmpty() &&
                    width == coreW && height == coreH && !frameBitmap.hasAlpha()
                ) {
                    if (!profiler.enabled) {
                        encoder.addFrame(frameBitmap, isCancelled, frameIndex, repeat)
                    } else {
                        timeNs({ profiler.encodeNs += it }) { encoder.addFrame(frameBitmap, isCancelled, frameIndex, repeat) }
                    }
                    return
                }
                fun compose() {
                    // SRC mode overwrites every pixel with opaque black, so letterbox bands and
                    // stale pixels from the previous frame never show.
                    canvas.drawColor(0xFF000000.toInt(), PorterDuff.Mode.SRC)
                    src.set(0, 0, coreW, coreH)
                    // Fits the frame inside the output and centres it. A 2000×1000 core in a
                    // 1080×1080 output gives scale 0.54, a 1080×540 image and oy 270.
                    val scale = min(
                        width.toFloat() / coreW.toFloat(),
                        height.toFloat() / coreH.toFloat()
                    )
                    val dw = coreW * scale
                    val dh = coreH * scale
                    val ox = (width - dw) * 0.5f
                    val oy = (height - dh) * 0.5f
                    dst.set(ox, oy, ox + dw, oy + dh)
                    canvas.drawBitmap(frameBitmap, src, dst, dstPaint)

                    // Drawn only for progress frames, not the held final frame, and only while the
                    // session reports an active cursor.
                    if (drawCursor && options.showBrushCursor && session.cursorActive) {
                        val cx = ox + session.cursorX * scale
                        val cy = oy + session.cursorY * scale
                        // Pressure is clamped to 0.1–1, then mapped to 0.415–1. Radius is half the
                        // brush size × scale × that value, clamped between min(4, cap) and cap,
                        // where cap is 22% of the shorter side. A 40 px brush at scale 0.54 and
                        // full pressure gives 10.8 px.
                        val pressure = session.cursorPressure.coerceIn(0.10f, 1f)
                        val effectivePressure = pressure * 0.65f + 0.35f
                        val maxCursorRadius = min(width, height) * 0.22f
                        val radius = (session.cursorBrushSize * 0.5f * scale * effectivePressure)
                            .coerceIn(min(4f, maxCursorRadius), maxCursorRadius)
                        canvas.drawCircle(cx, cy, radius + 1.5f, cursorHalo)
                        // Eraser wins over tool mode 3; otherwise the ring is white and the centre
                        // dot uses the recorded brush colour.
                        cursorRing.color = when {
                            session.cursorIsEraser -> 0xEE7DD3FC.toInt()
                            session.cursorToolMode == 3 -> 0xFFFBBF24.toInt()
                            else -> 0xEEFFFFFF.toInt()
                        }
                        canvas.drawCircle(cx, cy, radius, cursorRing)
                        cursorFill.color = when {
                            session.cursorIsEraser -> 0xCC7DD3FC.toInt()
                            session.cursorToolMode == 3 -> 0xCCFBBF24.toInt()
                            else -> session.cursorColorArgb
                        }
                        canvas.drawCircle(cx, cy, max(2.2f, radius * 0.18f), cursorFill)
                    }

                    if (watermark.isNotEmpty()) {
                        // Rounded watermark capsule in the lower-right corner.
                        val bgWidth = watermarkTextWidth + watermarkPadX * 2f
                        val bgHeight = watermarkTextSize + watermarkPadY * 2f
                        val bgLeft = width - bgWidth - watermarkMargin
                        val bgTop = height - bgHeight - watermarkMargin
                        watermarkRect.set(bgLeft, bgTop, bgLeft + bgWidth, bgTop + bgHeight)
                        val corner = bgHeight * 0.35f
                        canvas.drawRoundRect(watermarkRect, corner, corner, watermarkBgPaint)
                        canvas.drawText(
                            watermark,
                            bgLeft + watermarkPadX,
                            bgTop + watermarkPadY + watermarkTextSize * 0.82f,
                            watermarkPaint
                        )
                    }
                }
                if (!profiler.enabled) {
                    compose()
                } else {
                    timeNs({ profiler.compositeNs += it }) { compose() }
                }
                if (!profiler.enabled) {
                    // Composited frames come from exportBitmap, which always has the output size.
                    encoder.addFrame(exportBitmap!!, isCancelled, frameIndex, repeat)
                } else {
                    timeNs({ profiler.encodeNs += it }) { encoder.addFrame(exportBitmap!!, isCancelled, frameIndex, repeat) }
                }
            }

            // A fresh counter, so checkpoint detection matches the counting pass event for event.
            val randomMoveCount = IntArray(1)
            var exportedVisualFrames = 0
            var visualSeen = 0

            while (reader.remaining() > 0) {
                if (isCancelled()) {
                    throw InterruptedException(getString(R.string.replay_export_err_cancelled))
                }
                val type = reader.u8()
                val dt = reader.varint()
                session.currentMs += ReplayTimeline.effectiveDt(dt, session.idleCapMs)
                if (session.totalMs > 0L && session.currentMs > endMs && endMs < session.totalMs) {
                    break
                }
                if (!profiler.enabled) {
                    // Dispatching also consumes the payload, so the reader stays aligned on the
                    // next event header.
                    dispatchReplayLocked(session, type, reader, false)
                } else {
                    timeNs({ profiler.dispatchNs += it }) {
                        dispatchReplayLocked(session, type, reader, false)
                    }
                }
                // Force a full render after these events.
                if (type == PaintRecorder.TOOL_OP ||
                    type == PaintRecorder.ENCLOSE_FILL ||
                    type == PaintRecorder.BRUSH_SELECT ||
                    type == PaintRecorder.PATTERN_FILL
                ) {
                    isBufferDirty = true
                }

                // Events before startMs are still dispatched to build up the document state, but
                // they produce no frames.
                if (session.currentMs < startMs) continue
                if (!isReplayVisualCheckpoint(type, randomMoveCount)) continue
                visualSeen++
                val targetFrames = ((visualSeen.toLong() * frameCount) / visualCheckpointCount).toInt()
                while (exportedVisualFrames < targetFrames && exportedVisualFrames < frameCount) {
                    exportedVisualFrames++
                    postProgressThrottled(
                        exportedVisualFrames,
                        actualTotalFrames,
                        getString(R.string.replay_export_stage_rendering_frame, exportedVisualFrames, actualTotalFrames)
                    )
                    captureAndEncodeFrame(exportedVisualFrames, true)
                }
            }

            session.cursorActive = false
            RalvalorCoreBridge.touchStrokeEnd()
            // Any visual frames not reached are folded into the hold along with the hold frames.
            // If all 500 frames were exported at fps 30, one call encodes the final image 30
            // times.
            val remainingHoldFrames = actualTotalFrames - exportedVisualFrames
            if (remainingHoldFrames > 0) {
                postProgressThrottled(
                    actualTotalFrames,
                    actualTotalFrames,
                    getString(R.string.replay_export_stage_holding_frame, actualTotalFrames, actualTotalFrames),
                    force = true
                )
                captureAndEncodeFrame(actualTotalFrames, false, remainingHoldFrames)
            }
            mainHandler.post {
                onProgress(actualTotalFrames, actualTotalFrames, getString(R.string.replay_export_stage_finalizing))
            }
            // Checked once more so a late cancel skips finishing the encoder.
            if (isCancelled()) {
                throw InterruptedException(getString(R.string.replay_export_err_cancelled))
            }

            if (!profiler.enabled) {
                encoder.finish(isCancelled)
            } else {
                timeNs({ profiler.finishNs += it }) { encoder.finish(isCancelled) }
            }
            profiler.finish(options.format, width, height, actualTotalFrames, targetFile.length())
            mainHandler.post { onSuccess(targetFile) }
        } catch (t: Throwable) {
            targetFile.delete()
            val msg = if (t is InterruptedException) {
                getString(R.string.replay_export_err_cancelled)
            } else {
                getString(R.string.replay_export_err_failed, t.message ?: t.javaClass.simpleName)
            }
            mainHandler.post { onError(msg) }
            if (t is Error) throw t
        } finally {
            release()
        }
    }
}

/**
 * Accepts only gif and mp4. It renders into a timestamped cache file, then reports the saving
 * stage and saves the file under the same display name.
 */
fun PaintViewModel.exportReplayToGallery(
    options: ReplayExportOptions,
    isCancelled: () -> Boolean = { false },
    onProgress: (Int, Int, String) -> Unit = { _, _, _ -> },
    onSuccess: (Uri) -> Unit,
    onError: (String) -> Unit,
) {
    val format = options.format.lowercase()
    if (format != "gif" && format != "mp4") {
        mainHandler.post { onError(getString(R.string.replay_export_err_gallery_format)) }
        return
    }
    val isGif = format == "gif"
    val displayName = "${sanitizeExportFileName(docName)}_replay_${System.currentTimeMillis()}.$format"
    val tmpFile = File(appContext.cacheDir, displayName)
    exportReplay(
        options = options,
        targetFile = tmpFile,
        isCancelled = isCancelled,
        onProgress = onProgress,
        onSuccess = { file ->
            onProgress(1, 1, getString(R.string.replay_export_stage_saving_gallery))
            saveExportFileToGalleryAsync(
                file,
                displayName,
                isGif,
                onSuccess,
                onError
            )
        },
        onError = onError
    )
}

/**
 * Renders into a timestamped cache file and copies it to targetUri when rendering succeeds.
 */
fun PaintViewModel.exportReplayToUri(
    options: ReplayExportOptions,
    targetUri: Uri,
    isCancelled: () -> Boolean = { false },
    onProgress: (Int, Int, String) -> Unit = { _, _, _ -> },
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
) {
    val format = options.format.lowercase()
    val fileName = sanitizeExportFileName(docName)
    val tmpFile = File(appContext.cacheDir, "${fileName}_replay_${System.currentTimeMillis()}.$format")
    exportReplay(
        options = options,
        targetFile = tmpFile,
        isCancelled = isCancelled,
        onProgress = onProgress,
        onSuccess = { file ->
            copyExportFileToUriAsync(file, targetUri, onSuccess, onError)
        },
        onError = onError
    )
}

/**
 * Uses a fixed name in share_replay, so sharing the same document and format again overwrites the
 * earlier file.
 */
fun PaintViewModel.shareReplay(
    options: ReplayExportOptions,
    isCancelled: () -> Boolean = { false },
    onProgress: (Int, Int, String) -> Unit = { _, _, _ -> },
    onSuccess: (File) -> Unit,
    onError: (String) -> Unit = {},
) {
    val format = options.format.lowercase()
    val dir = File(appContext.cacheDir, "share_replay").apply { mkdirs() }
    exportReplay(
        options = options,
        targetFile = File(dir, "${sanitizeExportFileName(docName)}_replay.$format"),
        isCancelled = isCancelled,
        onProgress = onProgress,
        onSuccess = onSuccess,
        onError = onError
    )
}
