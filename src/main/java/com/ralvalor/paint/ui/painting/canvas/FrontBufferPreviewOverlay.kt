package com.ralvalor.paint.ui.painting.canvas

/**
 * Capacities of the stamp and UI clip arrays in FrontBufferPathPacket.
 */
private const val MAX_STAMPS = 64
private const val MAX_UI_CLIPS = 24
