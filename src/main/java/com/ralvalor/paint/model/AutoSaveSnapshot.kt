package com.ralvalor.paint.model

/** One entry of the auto-save history: the saved file and what it held. */
data class AutoSaveSnapshot(
    val id: String,
    val filePath: String,
    val projectName: String,
    val projectPath: String,
    val timestamp: Long,
    val totalStrokes: Int,
    val layerCount: Int,
    val fileSize: Long,
)
