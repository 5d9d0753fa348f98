package com.ralvalor.paint.model

/** How a project's reference window was left: the image shown and its zoom and pan. */
data class ReferenceViewState(
    val currentIndex: Int = 0,
    val zoom: Float = 1f,
    val panX: Float = 0f,
    val panY: Float = 0f,
)
