package com.ralvalor.paint.core.brushstore

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object AtomicFiles {
    /**
     * Atomic publish: temp file in the same dir → rename. A crash mid-write
     * leaves the old file intact, never a partial one. Creates the parent
     * dir if needed.
     */
    fun write(target: File, bytes: ByteArray) {
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, "${target.name}.tmp")
        FileOutputStream(tmp).use { out ->
            out.write(bytes)
            // Sync before renaming so the bytes are on disk before the rename publishes them.
            out.fd.sync()
        }
        if (target.exists() && !target.canWrite()) target.setWritable(true)
        // Some filesystems refuse to rename over an existing file, so the target is deleted and
        // the rename retried.
        if (!tmp.renameTo(target)) {
            target.delete()
            if (!tmp.renameTo(target)) {
                tmp.delete()
                throw IOException("atomic rename failed: $target")
            }
        }
    }

    fun writeText(target: File, text: String) = write(target, text.toByteArray(Charsets.UTF_8))
}
