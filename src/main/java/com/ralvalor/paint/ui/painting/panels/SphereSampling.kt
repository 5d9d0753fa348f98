/*
 * Turns a press and drag on the sphere preview into colour picks. Each pointer position is mapped
 * to coordinates normalised to the sphere, clamped inside the rim and written to the shared cursor
 * state. Those coordinates are then passed with the base, shadow and light hexes and the current
 * softness to calculateSphereColorHex, and the result goes to onColorSelected. isSamplingSphere
 * stays true from the press until after the end callback.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Sphere sampling: tapping and dragging on the sphere picks a colour from it. The cursor is
 * kept within 0.98 of the sphere radius.
 */
internal suspend fun AwaitPointerEventScope.awaitSphereSampling(
    onInteractionStart : () -> Unit,
    onInteractionEnd   : () -> Unit,
    isSamplingSphere   : MutableState<Boolean>,
    baseHex            : String,
    activeShadowHex    : String,
    activeLightHex     : String,
    onColorSelected    : (String) -> Unit,
    cursorNormX        : MutableFloatState,
    cursorNormY        : MutableFloatState,
    softness           : MutableFloatState,
) {
    // Wait for the press
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    isSamplingSphere.value = true
    onInteractionStart()

    // Updates the cursor position and reports the sampled colour
    fun sampleAt(pos: Offset) {
        val cx     = size.width  / 2f
        val cy     = size.height / 2f
        // The 4 dp inset keeps the usable radius inside the drawn edge; for example, a 200×160 px
        // area at density 2 gives 80 − 8 = 72 px.
        val radius = min(size.width, size.height) / 2f - 4.dp.toPx()
        val rawX   = (pos.x - cx) / radius
        val rawY   = (pos.y - cy) / radius
        val rawDist = sqrt(rawX * rawX + rawY * rawY)
        // Points beyond 0.98 are moved onto that circle along the same direction, so raw (1.2,
        // 0.0), at distance 1.2, becomes (0.98, 0.0).
        val (normX, normY) = if (rawDist > 0.98f) {
            rawX / rawDist * 0.98f to rawY / rawDist * 0.98f
        } else {
            rawX to rawY
        }
        cursorNormX.floatValue = normX.toFloat()
        cursorNormY.floatValue = normY.toFloat()
        val newHex = calculateSphereColorHex(
            normX          = normX.toFloat(),
            normY          = normY.toFloat(),
            baseHex        = baseHex,
            shadowHex      = activeShadowHex,
            lightHex       = activeLightHex,
            softnessInvert = softness.floatValue,
        )
        onColorSelected(newHex)
    }

    sampleAt(down.position)

    // Drive colour updates for the full duration of the press
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull()
        // Sampling stops when the event has no first change or that pointer is no longer pressed.
        if (change == null || !change.pressed) break
        change.consume()
        sampleAt(change.position)
    }

    onInteractionEnd()
    isSamplingSphere.value = false
}
