package com.ralvalor.paint.core

import androidx.compose.ui.geometry.Offset

/**
 * 偏移垫纸（shift-trace）的变换：平移、旋转与统一缩放。
 */
data class ShiftTransform(
    val translation: Offset = Offset.Zero,
    /** 额外旋转 */
    val rotation: Float = 0f,
    /** 统一缩放 */
    val scale: Float = 1f,
)
