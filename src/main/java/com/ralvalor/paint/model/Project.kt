package com.ralvalor.paint.model

/**
 * One entry of the studio gallery: a `.revp` project file, or a folder (a stack) of them.
 * For a folder, filePath is the directory and thumbnailPath that of its newest project.
 */
data class Project(
    val name: String,
    val width: Int = 1080,
    val height: Int = 1920,
    val dpi: Int = 300,
    val filePath: String,
    val thumbnailPath: String = "",
    val layerCount: Int = 1,
    val lastModified: Long = 0L,
    val isAnimation: Boolean = false,
    val isFolder: Boolean = false,
    val hasRecording: Boolean = false,
)
