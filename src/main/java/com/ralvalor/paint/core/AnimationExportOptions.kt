/*
 * Animation export settings: format string, scale defaulting to 1, frame range defaulting to 0..0
 * and a transparent-background flag.
 */
package com.ralvalor.paint.core

data class AnimationExportOptions(
    val format: String,
    val scale: Float = 1f,
    val startFrame: Int = 0,
    val endFrame: Int = 0,
    val transparentBg: Boolean = false
)
