package com.ralvalor.paint.core

import android.graphics.Bitmap

/**
 * Hand-off of the composed canvas to the liquify tool: while a liquify gesture waits for the
 * canvas under it, the render thread composes the tiles and publishes that frame for the gesture.
 */
class LiquifyPresentation {
    @Volatile private var wantedGesture = 0
    @Volatile var frame: Bitmap? = null
        private set

    /** A frame is awaited for [gesture] (0 is no gesture). */
    fun isPending(gesture: Int): Boolean = gesture != 0 && wantedGesture == gesture

    fun publish(gesture: Int, bitmap: Bitmap) {
        if (!isPending(gesture)) return
        frame = bitmap
        wantedGesture = 0
    }
}
