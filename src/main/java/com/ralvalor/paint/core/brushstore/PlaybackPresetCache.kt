/*
 * Records brush preset selections into a recording and keeps a cache of preset file bytes keyed by
 * their md5, so a later replay can tell whether the same preset is still available. write and read
 * encode a Select as a u16 index followed by three strings. recordSelect hashes the live preset
 * file and copies it into the cache. resolve and replay check a recorded Select against the live
 * file and then the cache. Cache file modification times act as last-used stamps, which prune uses
 * to evict.
 */
package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.model.RecordingBuffer
import com.ralvalor.paint.model.RecordingReader
import java.io.File

object PlaybackPresetCache {
    data class Select(val index: Int, val name: String, val presetId: String, val md5: String)

    enum class Resolution { EXACT, CACHED, MISSING }

    const val MAX_ENTRIES = 128

    /**
     * Indexes above 0xFFFE are clamped, so 70000 is stored as 65534, and any negative index
     * becomes 0xFFFF.
     */
    fun write(b: RecordingBuffer, s: Select) {
        // 0xFFFF marks a negative (absent) index.
        b.u16(if (s.index < 0) 0xFFFF else s.index.coerceIn(0, 0xFFFE))
        b.str(s.name)
        b.str(s.presetId)
        b.str(s.md5)
    }

    /**
     * Fields must be consumed in the order write emits them, and the 0xFFFF marker maps back to
     * -1.
     */
    fun read(r: RecordingReader): Select {
        val raw = r.u16()
        return Select(
            index = if (raw == 0xFFFF) -1 else raw,
            name = r.str(),
            presetId = r.str(),
            md5 = r.str(),
        )
    }

    /** Cache subdirectory under the store root. */
    const val DIR = "playback_cache"

    fun cacheDir(storeRoot: File) = File(storeRoot, DIR)

    /**
     * Files are named by content hash, so identical bytes selected under different names share one
     * entry.
     */
    fun cacheFile(storeRoot: File, md5: String) = File(cacheDir(storeRoot), "$md5.kpp")

    /** Copy the live file's bytes into the cache under their md5.
     *  Cache failures are logged and do not prevent the select from being returned. */
    fun recordSelect(index: Int, name: String): Select? {
        // Nothing is recorded when the name is unmanaged, the store directories are unset, or the
        // live file is absent.
        val ref = BrushStoreBootstrap.managedEntry(name) ?: return null
        val root = BrushStoreBootstrap.storeRootDir ?: return null
        val dir = BrushStoreBootstrap.presetDir ?: return null
        val live = File(dir, "$name.${ref.ext}")
        if (!live.isFile) return null
        val bytes = live.readBytes()
        val md5 = BrushDiagnostics.md5(bytes)
        val s = Select(index, name, ref.id, md5)
        try {
            val target = cacheFile(root, md5)
            if (!target.isFile) {
                // Write to a temp file, then rename it into place.
                val parent = target.parentFile
                parent?.mkdirs()
                // The temp file sits beside the target so the rename stays within one directory;
                // if the rename fails, the temp file is removed and no entry is added.
                val tmp = File(target.parentFile, "${target.name}.tmp")
                tmp.writeBytes(bytes)
                if (!tmp.renameTo(target)) tmp.delete()
                // Pruning runs only here, because touching an existing entry does not change the
                // count.
                prune(root)
            } else {
                target.setLastModified(System.currentTimeMillis()) // mtime bump = LRU recency touch
            }
        } catch (e: Throwable) {
            BrushDiagnostics.log("playback_cache_failed", "name" to name, "err" to e.toString())
        }
        BrushDiagnostics.log("playback_record", "name" to name, "id" to ref.id, "md5" to md5)
        return s
    }

    /**
     * Returns EXACT only when the live file's current md5 equals the recorded one, otherwise
     * CACHED if a cache file with that md5 exists, otherwise MISSING.
     */
    fun resolve(s: Select): Resolution {
        val root = BrushStoreBootstrap.storeRootDir
        val dir = BrushStoreBootstrap.presetDir
        BrushStoreBootstrap.managedEntry(s.name)?.let { ref ->
            if (dir != null) {
                val live = File(dir, "${s.name}.${ref.ext}")
                if (live.isFile && BrushDiagnostics.md5(live.readBytes()) == s.md5) return Resolution.EXACT
            }
        }
        val cached = root?.let { cacheFile(it, s.md5) }
        if (cached != null && cached.isFile) {
            cached.setLastModified(System.currentTimeMillis()) // recency touch on replay use
            return Resolution.CACHED
        }
        return Resolution.MISSING
    }

    fun replay(engine: BrushEngineApplier.EngineFacade, target: Int, s: Select, isEraser: Boolean): Resolution {
        val res = resolve(s)
        if (res != Resolution.EXACT) {
            BrushDiagnostics.log("playback_md5_mismatch", "name" to s.name, "id" to s.presetId, "md5" to s.md5, "resolution" to res.name)
        }
        // A negative target skips loading, and the eraser flag is set only when the engine reports
        // a successful load.
        if (target >= 0 && engine.loadBrushPreset(target)) engine.setPresetIsEraser(isEraser)
        return res
    }

    /** LRU bound by count, mtime ordering: evict oldest-used past [max]. */
    fun prune(storeRoot: File, max: Int = MAX_ENTRIES) {
        val files = cacheDir(storeRoot).listFiles { f -> f.isFile && f.name.endsWith(".kpp") } ?: return
        if (files.size <= max) return
        // With 130 cached files and max 128, the two with the oldest modification times are
        // deleted.
        files.sortedBy { it.lastModified() }.take(files.size - max).forEach { it.delete() }
    }
}
