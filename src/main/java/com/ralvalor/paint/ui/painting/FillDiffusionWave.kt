package com.ralvalor.paint.ui.painting

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * 墨洇效果数据结构
 */
internal class FillDiffusionWave(
    val id: Long,
    val origin: Offset,
    val color: Color,
    val anim: Animatable<Float, AnimationVector1D>
)
