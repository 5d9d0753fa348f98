package com.ralvalor.paint.core

/**
 * What a replay export makes (PaintViewModelReplayExport.kt): [format] "gif", "mp4" or "zip", the
 * size as a part of the canvas, the frame rate, the part of the recording (as fractions of it), a
 * fixed length in seconds (0 follows the recording), a second's hold of the end, and the brush
 * cursor and watermark drawn over the frames.
 */
data class ReplayExportOptions(
    val format: String,
    val scale: Float = 1f,
    val fps: Int = 30,
    val startFraction: Float = 0f,
    val endFraction: Float = 1f,
    val durationSec: Int = 0,
    val holdEndFrames: Boolean = true,
    val showBrushCursor: Boolean = true,
    val showWatermark: Boolean = false,
)
