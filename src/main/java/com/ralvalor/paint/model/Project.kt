package com.ralvalor.paint.model

/** One entry of the studio gallery: a project file, or a folder (stack) of them. */
data class Project(
    val name: String,
    val width: Int = 0,
    val height: Int = 0,
    val dpi: Int = 300,
    val filePath: String,
    val thumbnailPath: String = "",
    val layerCount: Int = 1,
    val lastModified: Long = 0L,
    val isAnimation: Boolean = false,
    val isFolder: Boolean = false,
    val hasRecording: Boolean = false,
)
