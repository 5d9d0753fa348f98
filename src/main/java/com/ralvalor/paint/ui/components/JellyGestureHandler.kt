/*
 * Builds the pointer-input handler for the jelly effect. It passes the caller's scope, size state,
 * glow values and lean/squash animation values straight through to the jelly pointer loop.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope

internal fun jellyGestureHandler(
    scope: CoroutineScope,
    maxPx: Float,
    glowAlpha: Animatable<Float, AnimationVector1D>,
    size: MutableState<IntSize>,
    glowCenter: MutableState<Offset>,
    leanX: Animatable<Float, AnimationVector1D>,
    leanY: Animatable<Float, AnimationVector1D>,
    squashX: Animatable<Float, AnimationVector1D>,
    squashY: Animatable<Float, AnimationVector1D>,
): PointerInputEventHandler {
    val block = PointerInputEventHandler {
        // awaitEachGesture runs the block again for every new gesture, so each press gets its own
        // loop with its own glow, snap and return launches.
        awaitEachGesture {
            jellyPointerLoop(
                scope, maxPx, glowAlpha, size, glowCenter,
                leanX, leanY, squashX, squashY,
            )
        }
    }
    return block
}
