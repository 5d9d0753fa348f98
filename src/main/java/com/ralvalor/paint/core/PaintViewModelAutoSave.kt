package com.ralvalor.paint.core

import androidx.lifecycle.viewModelScope
import com.ralvalor.paint.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Autosave while the painting page is open: a changed document is written to its autosave file and
// recorded in the autosave history (autoSaveWhenReady, AutoSaveHistoryManager).

/** Runs for as long as the calling scope (the painting page) lives. */
suspend fun PaintViewModel.runAutoSave() {
    var savedStrokes = totalStrokes
    while (true) {
        delay(autoSaveIntervalMinutes.coerceAtLeast(1) * 60_000L)
        if (!autoSaveEnabled || !modified || totalStrokes == savedStrokes) continue
        savedStrokes = totalStrokes
        autoSave()
    }
}

/** Writes the autosave file now and records it in the history once it is complete. */
fun PaintViewModel.autoSave() {
    val name = docName
    val file = File(appContext.filesDir, "autosave/$name.revp")
    // Whole seconds: a file system may keep modification times to the second.
    val start = System.currentTimeMillis() / 1000L * 1000L
    val masterPath = currentProjectPath
    val profile = referenceStore.profile(masterPath) ?: masterPath
    val strokes = totalStrokes
    val layerCount = layers.size
    viewModelScope.launch(Dispatchers.IO) { RalvalorCoreBridge.saveRevp(file.absolutePath, "{}", ByteArray(0)) }
    viewModelScope.launch(Dispatchers.IO) {
        autoSaveWhenReady(file, start, profile, name, masterPath, strokes, layerCount)
        if (autoSaveToastEnabled && file.lastModified() >= start) showActionToast(R.string.toast_auto_saved, R.drawable.ic_save)
    }
}
