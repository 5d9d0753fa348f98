package com.ralvalor.paint.core.export

import android.graphics.Bitmap
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 将帧序列编码为 PNG 后写入一个 ZIP 归档文件。
 *
 * 压缩级别设为 0：图片数据本身已是压缩过的 PNG，无需再压缩。
 */
class PngSequenceZipEncoder {

    private var zipOut: ZipOutputStream? = null
    private var frameIndex = 0

    /**
     * 打开 ZIP 文件以接收帧。成功时返回 true，失败时返回 false。
     */
    fun start(outputFile: File): Boolean {
        return try {
            zipOut = ZipOutputStream(
                BufferedOutputStream(FileOutputStream(outputFile), 65536)
            ).also {
                it.setLevel(0)
            }
            frameIndex = 0
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 将一帧以 PNG 数据写入 ZIP。当 [isCancelled] 返回 true 时返回 false。
     *
     * 当 [repeatCount] > 1 时，帧的 PNG 被编码一次并写入相同数据的 [repeatCount] 个条目，
     * 以避免为相同内容重复 PNG 编码的开销。
     */
    fun addFrame(
        bitmap: Bitmap, isCancelled: () -> Boolean = { false }, repeatCount: Int = 1,
    ): Boolean {
        if (isCancelled()) return false
        val out = zipOut ?: return false
        // A zero or negative count still writes one entry.
        val repeats = repeatCount.coerceAtLeast(1)

        return try {
            if (repeats == 1) {
                // Fast path: write directly to ZipOutputStream to avoid the
                // temporary ByteArray that toByteArray() would allocate.
                val entryName = String.format(Locale.US, "frame_%04d.png", frameIndex)
                out.putNextEntry(ZipEntry(entryName))
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.closeEntry()
                frameIndex++
            } else {
                // Repeat path: encode once, write N times.  The ByteArray
                // allocation is justified by the repeat count (amortized).
                val buffer = ByteArrayOutputStream(bitmap.byteCount / 4)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer)
                val pngBytes = buffer.toByteArray()

                for (repeat in 0 until repeats) {
                    // Cancellation is checked before each copy, so copies already written stay in
                    // the archive.
                    if (isCancelled()) return false

                    // frameIndex keeps rising across copies, so every entry gets a distinct name,
                    // e.g. index 7 gives frame_0007.png. Past 9999 the name widens to five digits.
                    val entryName = String.format(Locale.US, "frame_%04d.png", frameIndex)
                    out.putNextEntry(ZipEntry(entryName))
                    out.write(pngBytes)
                    out.closeEntry()
                    frameIndex++
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    fun finish(): Boolean {
        val out = zipOut ?: return false
        return try {
            out.finish()
            out.close()
            // Once cleared, later addFrame and finish calls return false.
            zipOut = null
            true
        } catch (e: Exception) {
            false
        }
    }

    fun abort() {
        try {
            zipOut?.close()
        } catch (e: Exception) {
        }
        // The stream is cleared even if close throws.
        zipOut = null
    }
}
