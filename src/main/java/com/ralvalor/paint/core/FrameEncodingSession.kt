/*
 * Wraps one encoder for an animated GIF, an MP4 video or a ZIP of PNG frames, chosen by the format
 * string, and drives it through a fixed sequence: start once, addFrame for each frame, then
 * finish, or closeQuietly when giving up. Only the encoder field matching format is set, by start,
 * and every later call dispatches on the same string. Cancellation and encoder failures come out
 * as exceptions whose messages are localized through the view model.
 */
package com.ralvalor.paint.core

import android.graphics.Bitmap
import com.ralvalor.paint.R
import com.ralvalor.paint.core.export.AnimatedGifEncoder
import com.ralvalor.paint.core.export.Mp4VideoEncoder
import com.ralvalor.paint.core.export.PngSequenceZipEncoder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** One-shot encode session for GIF/MP4/PNG ZIP. */
class FrameEncodingSession(
    private val vm: PaintViewModel,
    val format: String,
    val targetFile: File,
    val targetW: Int,
    val targetH: Int,
    val fps: Int,
    private val loopGif: Boolean = true,
    /** GIF transparent index 0; zip/mp4 ignore it. */
    private val transparentGif: Boolean = false
) {
    private var gifEncoder: AnimatedGifEncoder? = null
    private var gifFos: FileOutputStream? = null
    private var mp4Encoder: Mp4VideoEncoder? = null
    private var zipEncoder: PngSequenceZipEncoder? = null

    @Throws(IOException::class)
    fun start() {
        when (format) {
            "gif" -> {
                val encoder = AnimatedGifEncoder().apply {
                    setFramerate(fps)
                    // loopGif true passes 0 and false passes -1 to the encoder's repeat setting.
                    setRepeat(if (loopGif) 0 else -1)
                    if (transparentGif) setTransparent(0)
                }
                // The stream is held in a field so that finish and closeQuietly can close it; the
                // session closes it itself, separately from the encoder.
                gifFos = FileOutputStream(targetFile)
                // If the encoder refuses to start, gifFos stays assigned, so closeQuietly can
                // still close it.
                if (!encoder.start(gifFos!!)) throw RuntimeException(
                    vm.getString(R.string.replay_export_err_encoder_start, "GIF")
                )
                gifEncoder = encoder
            }
            "mp4" -> {
                mp4Encoder = Mp4VideoEncoder().apply {
                    // The throw happens inside apply, before the assignment, so mp4Encoder stays
                    // null when start fails.
                    if (!start(targetFile, targetW, targetH, fps)) throw RuntimeException(
                        vm.getString(R.string.replay_export_err_encoder_start, "MP4")
                    )
                }
            }
            "zip" -> {
                zipEncoder = PngSequenceZipEncoder().apply {
                    if (!start(targetFile)) throw RuntimeException(
                        vm.getString(R.string.replay_export_err_encoder_start, "ZIP")
                    )
                }
            }
            else -> throw IllegalArgumentException(
                vm.getString(R.string.replay_export_err_unsupported_format, format)
            )
        }
    }

    /** [repeatCount] identical frames in one step. */
    @Throws(InterruptedException::class, IOException::class)
    fun addFrame(bitmap: Bitmap, isCancelled: () -> Boolean, frameNumber: Int, repeatCount: Int = 1) {
        if (isCancelled()) throw InterruptedException(
            vm.getString(R.string.replay_export_err_cancelled)
        )
        // A null encoder, meaning start was never called or it failed, yields false and goes down
        // the same path as a failed encode.
        val ok = when (format) {
            "gif" -> gifEncoder?.addFrame(bitmap, isCancelled, repeatCount) ?: false
            "mp4" -> mp4Encoder?.addFrame(bitmap, isCancelled, repeatCount) ?: false
            "zip" -> zipEncoder?.addFrame(bitmap, isCancelled, repeatCount) ?: false
            else -> false
        }
        if (!ok) {
            // This second check means an encoder that returned false because cancellation arrived
            // during the frame is reported as a cancellation, not as a broken frame.
            if (isCancelled()) throw InterruptedException(
                vm.getString(R.string.replay_export_err_cancelled)
            )
            throw RuntimeException(
                vm.getString(R.string.replay_export_err_encode_frame, frameNumber)
            )
        }
    }

    @Throws(InterruptedException::class, IOException::class)
    fun finish(isCancelled: () -> Boolean) {
        if (isCancelled()) throw InterruptedException(
            vm.getString(R.string.replay_export_err_cancelled)
        )
        val ok = when (format) {
            "gif" -> {
                // The result is kept before closing the stream, and the stream is closed before
                // the file-size check below.
                val r = gifEncoder?.finish() ?: false
                gifFos?.close()
                gifFos = null
                r
            }
            "mp4" -> mp4Encoder?.finish(isCancelled) ?: false
            "zip" -> zipEncoder?.finish() ?: false
            else -> false
        }
        // Even when the encoder reports success, an empty or absent file counts as a failure. For
        // example, a zero-byte file is deleted and the finalize error is thrown.
        if (!ok || !targetFile.exists() || targetFile.length() <= 0L) {
            targetFile.delete()
            throw RuntimeException(vm.getString(R.string.replay_export_err_finalize))
        }
    }

    /**
     * This is the abort path: it swallows close errors and aborts the MP4 and ZIP encoders, while
     * gifEncoder itself is left as is.
     */
    fun closeQuietly() {
        try {
            gifFos?.close()
        } catch (_: Exception) {
        }
        gifFos = null
        mp4Encoder?.abort()
        mp4Encoder = null
        zipEncoder?.abort()
        zipEncoder = null
    }
}
