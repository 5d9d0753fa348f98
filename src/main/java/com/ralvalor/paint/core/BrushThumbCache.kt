/*
 * Keeps one shared LRU of decoded brush preview bitmaps keyed by preset name. getFast reads memory
 * only; on a miss, get and preload decode the given bytes and store the result, while put stores a
 * ready bitmap. Blank names never read or fill the cache, and recycled bitmaps count as misses.
 */
package com.ralvalor.paint.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

/** Общий LRU превью кистей по имени пресета. */
object BrushThumbCache {
    /**
     * Each entry weighs 1, so the limit is 384 bitmaps whatever their pixel size.
     */
    private val cache = object : LruCache<String, Bitmap>(384) { override fun sizeOf(key: String, value: Bitmap) = 1 }
    /** Только RAM-путь: без декодирования. */
    fun getFast(name: String): Bitmap? {
        if (name.isBlank()) return null
        val hit = cache[name]
        return if (hit == null || hit.isRecycled) null else hit
    }
    fun get(name: String, bytes: ByteArray?): Bitmap? {
        if (name.isBlank()) return null
        getFast(name)?.let { return it }
        if (bytes == null || bytes.isEmpty()) return null
        return runCatching {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also { cache.put(name, it) }
        }.getOrNull()
    }
    fun put(name: String, bmp: Bitmap) { if (name.isNotBlank() && !bmp.isRecycled) cache.put(name, bmp) }
    /** Прогрев превью: декодирует и кладёт в кэш, если его там ещё нет. */
    fun preload(name: String, bytes: ByteArray?) {
        if (name.isBlank() || bytes == null || bytes.isEmpty()) return
        if (getFast(name) == null) runCatching {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { cache.put(name, it) }
        }
    }
    fun clear() = cache.evictAll()
}
