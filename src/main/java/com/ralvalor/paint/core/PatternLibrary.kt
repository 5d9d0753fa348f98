package com.ralvalor.paint.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache

import com.ralvalor.paint.model.PatternScale

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlin.math.min

/**
 * Pattern library, stored in the app-internal `files/patterns/` directory.
 */
object PatternLibrary {
    /**
     * Size counts entries, not bytes, so at most 32 thumbnails are kept, keyed by absolute path.
     */
    private val thumbnailCache = LruCache<String, Bitmap>(32)

    /** The embedded patterns, name-sorted. */
    fun list(context: Context): List<File> = fileList(context).sortedBy { it.name.lowercase() }

    /** Decode a stored pattern file. */
    fun load(context: Context, file: File): FillPattern = decode(context, Uri.fromFile(file), file.nameWithoutExtension)

    /** Remove an embedded pattern file and its cached thumbnail. */
    fun delete(file: File): Boolean {
        thumbnailCache.remove(file.absolutePath)
        return file.delete()
    }

    /** Decode, PNG-encode, and store an imported image. Deduped by content. */
    fun import(context: Context, uri: Uri): FillPattern {
        val decoded = decode(context, uri, "")
        // The hash covers the normalized PNG rather than the source bytes, so an image imported
        // twice maps to the same file.
        val digest = MessageDigest.getInstance("SHA-256").digest(decoded.png)
        val id = digest.joinToString("") { "%02x".format(it) }
        val dir = File(context.filesDir, "patterns").apply { mkdirs() }
        val file = File(dir, "$id.png")
        if (!file.exists()) {
            // The temp file is written and then renamed within the same directory, so the final
            // name never shows a partly written file.
            val tmp = File.createTempFile("pattern-", ".tmp", dir)
            try {
                tmp.writeBytes(decoded.png)
                check(tmp.renameTo(file))
            } finally {
                // After a successful rename the temp path is gone, so this only removes leftovers
                // when the write or rename fails.
                tmp.delete()
            }
        }
        // The name is the first 12 of the digest's 64 hex digits.
        return decoded.copy(name = id.take(12))
    }

    /**
     * Resample a pattern to its scaled raster. An unchanged size returns the
     * same instance.
     */
    @JvmOverloads
    fun scaled(pattern: FillPattern, percent: Float, smooth: Boolean = false): FillPattern {
        val (w, h) = PatternScale.size(pattern.width, pattern.height, percent)
        // When the size is unchanged, the PNG is not decoded at all.
        if (w == pattern.width && h == pattern.height) return pattern
        val src = requireNotNull(BitmapFactory.decodeByteArray(pattern.png, 0, pattern.png.size))
        return try {
            val out = Bitmap.createScaledBitmap(src, w, h, smooth)
            try {
                val bytes = ByteArrayOutputStream().also {
                    check(out.compress(Bitmap.CompressFormat.PNG, 100, it))
                }.toByteArray()
                // The encoded PNG must be non-empty and at most 16 MiB.
                require(bytes.size in 1..16 * 1024 * 1024)
                pattern.copy(png = bytes, width = w, height = h)
            } finally {
                // createScaledBitmap may return src itself, and the outer finally already recycles
                // src.
                if (out !== src) out.recycle()
            }
        } finally {
            src.recycle()
        }
    }

    /** Decode one image to the normalized PNG form plus a preview bitmap of at
     *  most 128 px per side. */
    private fun decode(context: Context, source: Uri, name: String): FillPattern {
        val decoded = requireNotNull(ImageImportHelper.decodeUriSafely(context, source, 2048))
        try {
            val png = ByteArrayOutputStream().also {
                check(decoded.compress(Bitmap.CompressFormat.PNG, 100, it))
            }.toByteArray()
            // The encoded PNG must be non-empty and at most 16 MiB.
            require(png.size in 1..16 * 1024 * 1024)
            // A 2048x1024 image gives scale 0.0625 and a 128x64 preview, while images within 128
            // px keep scale 1.
            val scale = min(
                128f / decoded.width,
                128f / decoded.height,
            ).coerceAtMost(1f)
            val scaled = Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true,
            )
            // createScaledBitmap may hand back the source itself, which is
            // recycled below; the preview then needs its own copy.
            val preview = if (scaled === decoded) {
                decoded.copy(Bitmap.Config.ARGB_8888, false)
            } else {
                scaled
            }
            return FillPattern(
                name = name,
                png = png,
                thumbnail = preview,
                width = decoded.width,
                height = decoded.height,
            )
        } finally {
            // The preview never shares the decoded bitmap.
            decoded.recycle()
        }
    }

    /**
     * A thumbnail of a pattern file, subsampled to about 256 px per side and
     * cached by absolute path. Unreadable files give null.
     */
    fun thumbnail(file: File): Bitmap? {
        thumbnailCache.get(file.absolutePath)?.let { return it }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val w = bounds.outWidth
        val h = bounds.outHeight
        // The bounds-only decode leaves the sizes non-positive for unreadable files, and nothing
        // is cached in that case.
        if (w <= 0 || h <= 0) return null
        val sample = BitmapFactory.Options().apply {
            var size = 1
            // This finds the smallest power of two that brings the longer side to 256 or less,
            // e.g. 1000 px gives 4 (250 px).
            while (maxOf(w, h) / size > 256) size *= 2
            inSampleSize = size
        }
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, sample) ?: return null
        thumbnailCache.put(file.absolutePath, bitmap)
        return bitmap
    }

    private fun fileList(context: Context): List<File> =
        File(context.filesDir, "patterns").listFiles()
            .orEmpty()
            .filter { it.isFile && it.extension.lowercase() in setOf("png", "jpg", "jpeg") }
}
