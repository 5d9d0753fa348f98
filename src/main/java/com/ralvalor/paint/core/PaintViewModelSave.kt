package com.ralvalor.paint.core

import android.util.Log
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Saving the open project and leaving the painting page.

/**
 * Saves the document as the project [name] off the main thread, then runs [onDone] on it. The
 * open project's name writes its own file; another name saves a copy beside it, which becomes the
 * open project. A failed write shows no [onDone] and leaves [PaintViewModel.modified] set.
 */
fun PaintViewModel.saveProject(name: String, onDone: () -> Unit = {}) {
    val current = currentProjectPath.ifEmpty { File(projectDir(this), "$docName.revp").absolutePath }
    val file = if (name == docName) File(current) else File(File(current).parentFile, "$name.revp")
    val metaExtra = JSONObject().apply {
        put("name", name)
        put("dpi", docDpi)
        put("createdTime", canvasCreatedTime)
        put("elapsedSeconds", elapsedSeconds)
        put("totalStrokes", totalStrokes)
    }.toString()
    val recording = if (recorder.recording) recorder.encode(docWidth, docHeight) else ByteArray(0)
    viewModelScope.launch(Dispatchers.IO) {
        val saved = RalvalorCoreBridge.saveRevp(file.absolutePath, metaExtra, recording)
        withContext(Dispatchers.Main) {
            if (!saved) {
                Log.w("RP_PROJECT", "Could not save ${file.name}")
                return@withContext
            }
            docName = name
            currentProjectPath = file.absolutePath
            modified = false
            onDone()
        }
    }
}

/** The same save, called with the view model as an argument. */
@JvmName("saveProjectOf")
fun saveProject(vm: PaintViewModel, name: String, onDone: () -> Unit = {}) = vm.saveProject(name, onDone)

/** Leaves the painting page without saving: the changes since the last save are dropped. */
fun discardAndExit(vm: PaintViewModel) {
    vm.modified = false
    goHome(vm)
}
