/*
 * Drives the jelly effect for one gesture. After the first press it starts the glow. On each
 * pointer move it turns the pointer's offset from the center into lean targets, squash scales and
 * a glow position. When the pointer lifts or disappears it launches the return and the glow fade.
 * Every animation is launched into the caller's scope, so the loop never waits on one.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.tanh

internal suspend fun AwaitPointerEventScope.jellyPointerLoop(
    scope: CoroutineScope,
    maxPx: Float,
    glowAlpha: Animatable<Float, AnimationVector1D>,
    size: MutableState<IntSize>,
    glowCenter: MutableState<Offset>,
    leanX: Animatable<Float, AnimationVector1D>,
    leanY: Animatable<Float, AnimationVector1D>,
    squashX: Animatable<Float, AnimationVector1D>,
    squashY: Animatable<Float, AnimationVector1D>,
) {
    // With requireUnconsumed set to false, the gesture starts even if another handler already
    // consumed the press.
    awaitFirstDown(requireUnconsumed = false)
    scope.launch { LiquidJellyGlow(glowAlpha).start() }
    while (true) {
        val event = awaitPointerEvent()
        // A missing change or a lifted pointer leaves the loop and falls through to the return and
        // fade launches.
        val change = event.changes.firstOrNull() ?: break
        if (!change.pressed) break
        // Until the size is known, the center is unknown, so events are skipped but the loop keeps
        // listening.
        if (size.value == IntSize.Zero) continue
        val dx = change.position.x - size.value.width / 2f
        val dy = change.position.y - size.value.height / 2f
        // Pointer offset from the center, saturated into (-1, 1)
        val nx = tanh(dx * 0.06 / maxPx).toFloat()
        val ny = tanh(dy * 0.06 / maxPx).toFloat()
        // With maxPx 20 and dx 100, the argument is 100 * 0.06 / 20 = 0.3 and tanh gives about
        // 0.29, so tx is about 8.2 px. The lean stays below 1.4 * maxPx in size.
        val tx = nx * maxPx * 1.4f
        val ty = ny * maxPx * 1.4f
        // Since |nx| and |ny| stay below 1, sx stays above 0.966 and sy stays above 0.918.
        // Vertical offset flattens y the most.
        val sx = 1f - abs(ny) * 0.022f - abs(nx) * 0.012f
        val sy = 1f - abs(nx) * 0.022f - abs(ny) * 0.06f
        glowCenter.value = change.position
        scope.launch {
            JellySnapTargets(leanX, tx, leanY, ty, squashX, sx, squashY, sy)
        }
    }
    scope.launch { JellyReturn(leanX, leanY, squashX, squashY) }
    scope.launch { FadeGlow(glowAlpha) }
}
