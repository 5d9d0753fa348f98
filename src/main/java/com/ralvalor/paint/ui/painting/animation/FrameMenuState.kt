package com.ralvalor.paint.ui.painting.animation

/**
 * The frame menu opened on a track cell: the layer and frame, whether the cell lies on a keyframe
 * block ([onBlock]; then [time] is the block's start), and where it was pressed (track-area px).
 */
class FrameMenuState(
    val layer: Int,
    val time: Int,
    val onBlock: Boolean,
    val anchorX: Float,
    val anchorY: Float,
)
