package com.ralvalor.paint.core

import android.content.Context
import com.ralvalor.paint.model.AutoSaveSnapshot
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * History of auto-saves: each recorded auto-save file is copied into `autosave_history/` and
 * listed in its `index.json`, newest first; the oldest are dropped past the limit kept in the
 * settings (`auto_save_max_snapshots`, default 10).
 */
object AutoSaveHistoryManager {
    private const val DIR = "autosave_history"
    private const val INDEX = "index.json"
    const val PREFS = "app_settings"
    const val KEY_MAX = "auto_save_max_snapshots"

    private fun dir(context: Context) = File(context.filesDir, DIR).apply { mkdirs() }

    private fun read(context: Context): MutableList<AutoSaveSnapshot> {
        val f = File(dir(context), INDEX)
        if (!f.isFile) return mutableListOf()
        return try {
            val arr = JSONArray(f.readText())
            MutableList(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                AutoSaveSnapshot(
                    o.getString("id"), o.getString("file"), o.optString("name"), o.optString("path"),
                    o.optLong("time"), o.optInt("strokes"), o.optInt("layers"), o.optLong("size"),
                )
            }.filter { File(it.filePath).isFile }.toMutableList()
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    private fun write(context: Context, list: List<AutoSaveSnapshot>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("id", it.id).put("file", it.filePath).put("name", it.projectName).put("path", it.projectPath)
                .put("time", it.timestamp).put("strokes", it.totalStrokes).put("layers", it.layerCount).put("size", it.fileSize))
        }
        val f = File(dir(context), INDEX)
        val tmp = File(f.path + ".tmp")
        tmp.writeText(arr.toString())
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    /** Copies [ralvalorFile] into the history as a new snapshot. */
    @Synchronized
    fun recordSnapshot(
        context: Context,
        ralvalorFile: File,
        projectName: String,
        projectPath: String,
        totalStrokes: Int,
        layerCount: Int,
    ) {
        if (!ralvalorFile.isFile) return
        val now = System.currentTimeMillis()
        val id = "$now"
        val copy = File(dir(context), "$id.${ralvalorFile.extension.ifEmpty { "revp" }}")
        try {
            ralvalorFile.copyTo(copy, overwrite = true)
        } catch (_: Exception) {
            copy.delete(); return
        }
        val list = read(context)
        list.add(0, AutoSaveSnapshot(id, copy.absolutePath, projectName, projectPath, now, totalStrokes, layerCount, copy.length()))
        val max = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_MAX, 10).coerceAtLeast(1)
        while (list.size > max) File(list.removeAt(list.lastIndex).filePath).delete()
        write(context, list)
    }

    /** The snapshots whose files still exist, newest first. */
    @Synchronized
    fun getSnapshots(context: Context): List<AutoSaveSnapshot> = read(context)

    @Synchronized
    fun deleteSnapshot(context: Context, id: String) {
        val list = read(context)
        list.filter { it.id == id }.forEach { File(it.filePath).delete() }
        write(context, list.filter { it.id != id })
    }
}
