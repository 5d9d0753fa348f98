/*
 * Runs the saturation-brightness drag handler once per gesture, repeating so every new press
 * rewrites both shared states.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.satValPointerInput(
    satState: MutableFloatState,
    valBState: MutableFloatState,
) {
    awaitEachGesture {
        dragSatVal(satState, valBState)
    }
}
