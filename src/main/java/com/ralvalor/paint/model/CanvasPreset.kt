package com.ralvalor.paint.model

/**
 * 画布尺寸预设
 */
data class CanvasPreset(
    val name: String,
    val width: Int,
    val height: Int,
)
