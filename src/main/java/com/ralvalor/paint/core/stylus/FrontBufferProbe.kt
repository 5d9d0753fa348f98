package com.ralvalor.paint.core.stylus

import android.os.Build

/**
 * Whether the front-buffered stroke preview can run here: CanvasFrontBufferedRenderer needs
 * Android 10 (Q) or newer.
 */
object FrontBufferProbe {
    val isSupported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
