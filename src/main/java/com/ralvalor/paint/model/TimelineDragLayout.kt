package com.ralvalor.paint.model

/** Where a frame dragged on the timeline lands: the gap's start frame and the target slot (-1 for none). */
data class TimelineDragLayout(val targetStartFrame: Float, val targetSlot: Int)
