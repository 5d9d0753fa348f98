package com.ralvalor.paint.core

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Exporting the picture from the settings panel's Export tab: the file is written under
// files/exports and handed to the system's share sheet.

/** The folder export files are written to (shared through the app's FileProvider). */
fun exportDir(vm: PaintViewModel): File = File(vm.appContext.filesDir, "exports")

/** The file's MIME type by its format. */
fun exportMimeType(format: String): String = when (format) {
    "PNG" -> "image/png"
    "JPG" -> "image/jpeg"
    "GIF" -> "image/gif"
    "MP4" -> "video/mp4"
    "ZIP" -> "application/zip"
    else -> "application/octet-stream"
}

/**
 * Writes the picture in [format] ("PNG" and "JPG" flatten the visible layers at the canvas's size,
 * a JPEG on white; "REVP" is the layered project file) as files/exports/<name>.<ext>, off the main
 * thread, then gives [onDone] the file on the main thread, or null when it could not be written.
 */
fun PaintViewModel.exportPicture(format: String, onDone: (File?) -> Unit) {
    val file = File(exportDir(this), "${docName.ifEmpty { "picture" }}.${format.lowercase()}")
    val w = docWidth
    val h = docHeight
    val metaExtra = JSONObject().put("name", docName).put("dpi", docDpi).put("createdTime", canvasCreatedTime)
        .put("elapsedSeconds", elapsedSeconds).put("totalStrokes", totalStrokes).toString()
    viewModelScope.launch(Dispatchers.IO) {
        val ok = runCatching {
            file.parentFile?.mkdirs()
            if (format == "REVP") return@runCatching RalvalorCoreBridge.saveRevp(file.absolutePath, metaExtra, ByteArray(0))
            val picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            RalvalorCoreBridge.renderToBuffer(picture, true, null)
            val out = if (format == "JPG") {
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
                    Canvas(it).apply { drawColor(Color.WHITE); drawBitmap(picture, 0f, 0f, null) }
                }
            } else picture
            file.outputStream().use {
                out.compress(if (format == "JPG") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, if (format == "JPG") 95 else 100, it)
            }
        }.getOrDefault(false)
        withContext(Dispatchers.Main) { onDone(if (ok) file else null) }
    }
}

/** Hands an exported [file] to the system's share sheet, as the gallery shares a project. */
fun shareExportFile(context: Context, file: File, mimeType: String, title: String) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
