/*
 * Keeps preset snapshot files on disk under a root given to open, which must be called first or
 * every path method throws IllegalStateException from requireRoot. Factory presets sit in
 * per-version directories next to a CURRENT text file that names the active version. Each imported
 * preset gets its own directory holding one preset.<ext> file and a source.json sidecar. Installs,
 * writes and deletes all run under one shared lock. snapshotFile sends an id to the factory or
 * imported side by its kind, and read and has both go through it.
 */
package com.ralvalor.paint.core.brushstore

import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * Store of versioned factory preset files and imported preset snapshots.
 */
object PresetSnapshotStore {
    const val DIR = "snapshots"
    const val FACTORY = "factory"
    const val IMPORTED = "imported"
    const val CURRENT_FILE = "CURRENT"

    private var root: File? = null
    private val lock = Any()

    fun open(storeRoot: File) {
        synchronized(lock) {
            root = storeRoot
            File(storeRoot, "$DIR/$FACTORY").mkdirs()
            File(storeRoot, "$DIR/$IMPORTED").mkdirs()
        }
    }

    private fun requireRoot(): File =
        root ?: throw IllegalStateException("PresetSnapshotStore not opened")

    // ---- versioned factory vault ----

    fun factoryRoot(): File = File(requireRoot(), "$DIR/$FACTORY")

    fun currentFactoryVersion(): String? {
        val f = File(factoryRoot(), CURRENT_FILE)
        if (!f.exists()) return null
        // A CURRENT file that is empty or only whitespace counts as no version, the same as a
        // missing file.
        return f.readText().trim().ifEmpty { null }
    }

    fun factoryDir(version: String): File = File(factoryRoot(), version)

    fun installFactory(version: String, files: Map<String, ByteArray>) {
        synchronized(lock) {
            val dir = factoryDir(version)
            // An existing version directory is taken as complete, and its contents are never
            // compared with files.
            if (dir.exists()) return // idempotent for already-installed version
            // Files are staged in "<version>.partial" and renamed at the end, so the version
            // directory appears only after every file is written; a leftover staging directory is
            // wiped first.
            val tmp = File(factoryRoot(), "$version.partial")
            tmp.deleteRecursively()
            tmp.mkdirs()
            files.forEach { (name, bytes) ->
                val out = File(tmp, name)
                out.writeBytes(bytes)
                out.setReadOnly()
            }
            if (!tmp.renameTo(dir)) throw IOException("factory install rename failed")
        }
    }

    fun setCurrentFactoryVersion(version: String) {
        synchronized(lock) { AtomicFiles.writeText(File(factoryRoot(), CURRENT_FILE), version) }
    }

    fun pruneFactory(keep: Set<String>) {
        synchronized(lock) {
            // Every subdirectory not named in keep is removed, leftover .partial directories
            // included; the CURRENT file is a plain file and is left alone.
            factoryRoot().listFiles()?.forEach { d ->
                if (d.isDirectory && d.name !in keep) {
                    // Writable first (factory files are read-only) so deleteRecursively actually removes them.
                    d.walkBottomUp().forEach { it.setWritable(true) }
                    d.deleteRecursively()
                }
            }
        }
    }

    /** Factory snapshot file for [name] under [version] (current by default), or null. */
    fun factoryFile(name: String, version: String? = currentFactoryVersion()): File? {
        val v = version ?: return null
        val d = factoryDir(v)
        // kpp is checked before myb, so when both exist for one name the kpp file is returned.
        for (ext in listOf("kpp", "myb")) {
            val f = File(d, "$name.$ext")
            if (f.exists()) return f
        }
        return null
    }

    // ---- imported snapshot directories ----

    fun importedDir(id: String): File {
        val e = BrushIdentity.dirNameFor(id)
        return File(requireRoot(), "$DIR/$IMPORTED/$e")
    }

    /** Write preset bytes + source sidecar, both read-only. Fail if already present. */
    fun putImported(id: String, ext: String, bytes: ByteArray, source: JSONObject) {
        require(BrushIdentity.isImported(id)) { "not an imported id: $id" }
        synchronized(lock) {
            val dir = importedDir(id)
            // A directory with no preset.* file, such as one holding only a sidecar, does not
            // block the import and is reused.
            if (dir.exists() && dir.listFiles()?.any { it.name.startsWith("preset.") } == true) {
                throw SnapshotExistsException(id)
            }
            dir.mkdirs()
            val snap = File(dir, "preset.$ext")
            AtomicFiles.write(snap, bytes)
            snap.setReadOnly()
            val src = File(dir, "source.json")
            AtomicFiles.writeText(src, source.toString(1))
            src.setReadOnly()
        }
    }

    /** Remove imported snapshot directory (writable first — files are read-only). */
    fun removeImported(id: String) {
        synchronized(lock) {
            val dir = importedDir(id)
            dir.walkBottomUp().forEach { it.setWritable(true) }
            dir.deleteRecursively()
        }
    }

    fun importedFile(id: String): File? {
        val d = importedDir(id)
        // If several preset.* files exist, the order from listFiles decides which one is returned.
        return d.listFiles()?.firstOrNull { it.isFile && it.name.startsWith("preset.") }
    }

    fun source(id: String): JSONObject? {
        if (!BrushIdentity.isImported(id)) return null
        val f = File(importedDir(id), "source.json")
        if (!f.exists()) return null
        // A source.json that cannot be read or parsed gives null instead of an exception.
        return runCatching { JSONObject(f.readText()) }.getOrNull()
    }

    // ---- resolution ----

    /** The single snapshot file (or null) for [id]. */
    fun snapshotFile(id: String): File? = when {
        // For example, "builtin:round" looks up "round.kpp" or "round.myb" under the current
        // factory version.
        BrushIdentity.isBuiltin(id) -> factoryFile(id.removePrefix("builtin:"))
        BrushIdentity.isImported(id) -> importedFile(id)
        else -> null
    }

    fun read(id: String): ByteArray? = snapshotFile(id)?.readBytes()

    fun has(id: String): Boolean = snapshotFile(id) != null

    class SnapshotExistsException(id: String) : IllegalStateException("snapshot already exists: $id")
}
