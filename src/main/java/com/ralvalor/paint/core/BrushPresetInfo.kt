package com.ralvalor.paint.core

/** Описание одного пресета кисти (для превью-пикера). */
data class BrushPresetInfo(
    val index: Int,
    val name: String,
    val thumbBytes: ByteArray,
    val group: String = "",
    val isBuiltIn: Boolean = false,
)
