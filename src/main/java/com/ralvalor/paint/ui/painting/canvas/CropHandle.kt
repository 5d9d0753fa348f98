package com.ralvalor.paint.ui.painting.canvas

/**
 * NONE, the eight corner and edge-midpoint handles, and MOVE_BOX.
 */
internal enum class CropHandle{NONE,TOP_LEFT,TOP_CENTER,TOP_RIGHT,CENTER_LEFT,CENTER_RIGHT,BOTTOM_LEFT,BOTTOM_CENTER,BOTTOM_RIGHT,MOVE_BOX}
