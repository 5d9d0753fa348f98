package com.ralvalor.paint.core

import org.json.JSONObject
import java.io.File

/**
 * The reference profile (set of reference images) each project file uses, kept as
 * files/project_references/bindings.json so every view model and the backup see the same bindings.
 */
class ReferenceStore(private val dir: File) {
    private val bindings get() = File(dir, "bindings.json")

    private fun read(): JSONObject = runCatching { JSONObject(bindings.readText()) }.getOrElse { JSONObject() }

    /** The profile bound to the project at [path], or null when none is. */
    fun profile(path: String): String? = synchronized(ReferenceStore::class.java) { read().optString(path).ifEmpty { null } }

    fun bind(path: String, profile: String) = synchronized(ReferenceStore::class.java) {
        dir.mkdirs()
        bindings.writeText(read().put(path, profile).toString())
    }
}

val PaintViewModel.referenceStore: ReferenceStore get() = ReferenceStore(File(appContext.filesDir, "project_references"))
