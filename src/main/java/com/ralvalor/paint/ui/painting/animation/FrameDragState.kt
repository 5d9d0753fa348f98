package com.ralvalor.paint.ui.painting.animation

import androidx.compose.ui.graphics.ImageBitmap

/** A keyframe block being dragged along its track: its layer, its start and the thumbnail the ghost shows. */
class FrameDragState(
    val layer: Int,
    val fromTime: Int,
    val thumbBitmap: ImageBitmap?,
)
