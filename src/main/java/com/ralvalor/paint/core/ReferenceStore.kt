package com.ralvalor.paint.core

import org.json.JSONObject
import java.io.File

/**
 * The reference profile (set of reference images) each project file uses, kept as
 * files/project_references/bindings.json so every view model and the backup see the same bindings.
 */
class ReferenceStore(internal val dir: File) {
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

/** The folder (under files/ref_images) that holds [profile]'s reference images and view state. */
fun ReferenceStore.imageDir(profile: String): File =
    File(File(dir.parentFile, "ref_images"), java.util.UUID.nameUUIDFromBytes(profile.toByteArray()).toString())

/** [profile]'s reference images, oldest first. */
fun ReferenceStore.images(profile: String): List<File> =
    imageDir(profile).listFiles { f -> f.isFile && f.name != "state.json" }.orEmpty().sortedBy { it.name }

/** How [profile]'s reference window was left; the defaults when it was never saved. */
fun ReferenceStore.state(profile: String): com.ralvalor.paint.model.ReferenceViewState = runCatching {
    val o = JSONObject(File(imageDir(profile), "state.json").readText())
    com.ralvalor.paint.model.ReferenceViewState(o.optInt("index"), o.optDouble("zoom", 1.0).toFloat(),
        o.optDouble("panX").toFloat(), o.optDouble("panY").toFloat())
}.getOrElse { com.ralvalor.paint.model.ReferenceViewState() }

fun ReferenceStore.saveState(profile: String, s: com.ralvalor.paint.model.ReferenceViewState) {
    val dir = imageDir(profile).apply { mkdirs() }
    File(dir, "state.json").writeText(JSONObject().put("index", s.currentIndex).put("zoom", s.zoom.toDouble())
        .put("panX", s.panX.toDouble()).put("panY", s.panY.toDouble()).toString())
}
