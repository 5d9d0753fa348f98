/*
 * Runs the hue drag handler once per gesture, repeating so each new press sets the hue state
 * again.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.huePointerInput(hueState: MutableFloatState) {
    awaitEachGesture {
        dragHue(hueState)
    }
}
