package com.ralvalor.paint.core

import android.graphics.Color
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.ralvalor.paint.model.Project
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Create page: opening it, leaving it, and starting a canvas from the chosen size or template.

/** Opens the create page (the home page's "+" button). */
fun goCreate(vm: PaintViewModel) {
    vm.currentPage = Page.CREATE
}

/** Back to the home page. */
fun goHome(vm: PaintViewModel) {
    vm.recorder.stop()
    vm.currentPage = Page.HOME
}

/**
 * Opens [project] on the painting page. Its file is read into the engine; a project whose file
 * doesn't exist yet starts as a blank canvas of its size (a white background and one empty layer).
 * A file that can't be read leaves everything as it was. A new canvas starts recording; a file that
 * holds a recording goes on with it.
 */
fun loadProject(vm: PaintViewModel, project: Project) {
    val file = File(project.filePath)
    if (file.exists()) {
        if (!RalvalorCoreBridge.loadRevp(file.absolutePath)) {
            Log.w("RP_PROJECT", "Could not open ${file.name}")
            return
        }
        PaintRecorder.readRecordingEntry(file)?.let { vm.recorder.resume(it) } ?: vm.recorder.stop()
    } else {
        RalvalorCoreBridge.newDocument(project.width, project.height, Color.WHITE)
        vm.recorder.start()
    }
    vm.docName = project.name
    vm.currentProjectPath = file.absolutePath
    vm.docWidth = RalvalorCoreBridge.canvasWidth()
    vm.docHeight = RalvalorCoreBridge.canvasHeight()
    vm.docDpi = project.dpi
    // A saved file keeps its creation time, painting time and stroke count in its meta.json; a new
    // canvas starts them now.
    val meta = runCatching {
        ZipFile(file).use { zip -> JSONObject(zip.getInputStream(zip.getEntry("meta.json")).bufferedReader().readText()) }
    }.getOrDefault(JSONObject())
    vm.canvasCreatedTime = meta.optLong("createdTime", System.currentTimeMillis())
    vm.elapsedSeconds = meta.optLong("elapsedSeconds", 0L)
    vm.totalStrokes = meta.optInt("totalStrokes", 0)
    vm.modified = false
    vm.syncLayersFromNative()
    // The engine starts the document with no selection and no stored selections.
    vm.refreshSelection()
    vm.savedSelections = emptyList()
    vm.restoreProjectReferences()
    vm.anim.storyboard.reset()
    vm.syncAnimationFromNative()
    vm.currentPage = Page.PAINTING
}

/** A new project of [width] x [height] in the projects folder, named after the time it was made. */
fun PaintViewModel.createNewCanvas(width: Int, height: Int, dpi: Int = 300) {
    val name = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    loadProject(this, Project(name, width, height, dpi, File(projectDir(this), "$name.revp").absolutePath))
}

/** Rebuilds the layer list from the engine's layers, with the engine's current layer. */
internal fun PaintViewModel.syncLayersFromNative() {
    layers = (0 until RalvalorCoreBridge.layerCount()).map { i ->
        PaintViewModel.LayerUiState(
            index = i,
            id = RalvalorCoreBridge.layerId(i),
            name = RalvalorCoreBridge.layerName(i),
            visible = RalvalorCoreBridge.layerVisible(i),
            depth = RalvalorCoreBridge.layerDepth(i),
            clipped = RalvalorCoreBridge.layerClipped(i),
            alphaInherited = RalvalorCoreBridge.layerAlphaInherited(i),
            isGroup = RalvalorCoreBridge.layerIsGroup(i),
            opacity = RalvalorCoreBridge.layerOpacity(i),
            blendMode = RalvalorCoreBridge.layerBlendMode(i),
            locked = RalvalorCoreBridge.layerLocked(i),
        )
    }
    currentLayerIndex = RalvalorCoreBridge.currentLayerIndex()
}

/**
 * Runs [block] (engine work) off the main thread, then [onDone] on it. Only the shape
 * TemplateManager uses, whose save passes [shouldUpdatePreview] = false: no preview is redrawn.
 */
internal fun PaintViewModel.runCore(shouldUpdatePreview: Boolean, onDone: () -> Unit, block: () -> Unit) {
    viewModelScope.launch(Dispatchers.Default) {
        block()
        withContext(Dispatchers.Main) { onDone() }
    }
}
