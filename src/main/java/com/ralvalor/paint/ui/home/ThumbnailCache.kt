/*
 * Caches decoded thumbnail bitmaps in memory, keyed by file path plus modification time, so a file
 * edited since it was cached misses and is decoded again.
 */
package com.ralvalor.paint.ui.home

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

import java.io.File

internal object ThumbnailCache {
    private   val maxMemory: Int   = (Runtime.getRuntime().maxMemory() / 1024L).toInt()
    /**
     * Sizes are in kilobytes to match sizeOf; a 256 MB heap gives 32768 KB, and smaller heaps
     * still get at least 16384 KB.
     */
    private   val cacheSize: Int   = (maxMemory / 8).coerceAtLeast(16384)

    private val lruCache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(cacheSize) {
        override fun sizeOf(key: String, bitmap: Bitmap): Int = bitmap.byteCount / 1024
    }

    fun peek(key: String): Bitmap? =
        lruCache.get(key)?.takeIf { !it.isRecycled }

    fun get(path: String, lastModified: Long): Bitmap? {
        if (path.isEmpty()) return null
        val key: String = "$path:$lastModified"
        peek(key)?.let { return it }
        if (!File(path).exists()) return null
        return try {
            val decoded: Bitmap? = BitmapFactory.decodeFile(path)
            // A null decode is not stored, so the next call for that file tries to decode it
            // again.
            if (decoded != null) lruCache.put(key, decoded)
            decoded
        } catch (_: Exception) { null }
    }
}
