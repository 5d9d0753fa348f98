/*
 * Helpers for the paint view model that manage project files. After an auto-save, one waits until
 * the archive is really written, then binds its reference profile and records a history snapshot.
 * Another duplicates a project file under the first free name, and a third rebuilds the project
 * list.
 */
package com.ralvalor.paint.core

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.ralvalor.paint.model.Project
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Polls every 300 ms for up to a minute until the auto-save archive is written and contains its metadata entry.
internal suspend fun PaintViewModel.autoSaveWhenReady(
    autoSaveFile: File,
    saveStartTime: Long,
    referenceProfile: String,
    name: String,
    currentMasterPath: String,
    strokeCount: Int,
    layerCount: Int
) {
    // 60000 / 300 allows at most 200 polls; on timeout the function returns without binding or
    // recording anything.
    val timeoutMs = 60_000L
    val pollIntervalMs = 300L
    var elapsed = 0L
    while (elapsed < timeoutMs) {
        kotlinx.coroutines.delay(pollIntervalMs)
        elapsed += pollIntervalMs
        // A file older than saveStartTime is left from an earlier save, so it does not count as
        // ready.
        val ready = autoSaveFile.exists() && autoSaveFile.lastModified() >= saveStartTime
        if (!ready) continue
        val hasMeta = try {
            // Opening an archive that is still being written may throw, which is treated as not
            // ready and retried on the next poll.
            java.util.zip.ZipFile(autoSaveFile).use { zip -> zip.getEntry("meta.json") != null }
        } catch (_: Throwable) { false }
        if (!hasMeta) continue

        referenceStore.bind(autoSaveFile.absolutePath, referenceProfile)
        AutoSaveHistoryManager.recordSnapshot(
            context = appContext,
            ralvalorFile = autoSaveFile,
            projectName = name,
            projectPath = currentMasterPath,
            totalStrokes = strokeCount,
            layerCount = layerCount
        )
        return
    }
}

/**
 * Returns the new project name, or null if any step fails; the copy is written beside the source
 * with the same extension.
 */
internal suspend fun copyNameFor(p: Project, suffix: String): String? {
    val src = java.io.File(p.filePath)
    var dest: java.io.File? = null
    return try {
        check(src.isFile && src.length() > 0) { "Source is missing or empty" }
        val dir = src.parentFile ?: error("Source has no parent directory")
        var name = "${p.name} $suffix"
        var counter = 2
        // Reserve the first free name by appending an increasing counter.
        while (true) {
            val candidate = java.io.File(dir, "$name.${src.extension}")
            // createNewFile succeeds only if the file did not exist, so the name is claimed before
            // copying. If "Sketch copy" exists, the next try is "Sketch copy 2", then "Sketch copy
            // 3".
            if (candidate.createNewFile()) { dest = candidate; break }
            name = "${p.name} $suffix $counter"
            counter++
        }
        java.io.FileInputStream(src).use { input ->
            java.io.FileOutputStream(dest).use { output -> input.copyTo(output) }
        }
        name
    } catch (e: Exception) {
        // Removes the claimed, possibly partial file so a failure leaves no stray duplicate.
        dest?.delete()
        Log.e("RP_PROJECT", "duplicateProject failed", e)
        null
    }
}

/** Copies the project file beside it as "<name> copy" (see [copyNameFor]) and refreshes the gallery. */
fun duplicateProject(vm: PaintViewModel, project: Project) {
    vm.viewModelScope.launch(Dispatchers.IO) {
        if (copyNameFor(project, "copy") != null) withContext(Dispatchers.Main) { refreshProjects(vm) }
    }
}

internal fun PaintViewModel.refreshProjectList(): List<Project> = buildProjectList()
