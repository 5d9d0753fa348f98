/*
 * Turns one press on a ring-shaped hue wheel into either a secondary-dot selection or a
 * primary-hue drag. The wheel's geometry is worked out from the pointer area's size on each press.
 * Callbacks are read through State when used, so the newest lambdas apply. A handled press calls
 * interaction start, then the select or hue callbacks, then interaction end once the pointer lifts
 * or no change arrives.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp

/**
 * Handles one press on the harmony wheel: a press on a secondary dot selects it,
 * any other press inside the ring drags the primary hue until release.
 */
internal suspend fun AwaitPointerEventScope.harmonyWheelGesture(
    currentOnInteractionStart: State<() -> Unit>,
    currentHues: State<List<Float>>,
    currentOnSelectSecondary: State<(Int) -> Unit>,
    currentOnInteractionEnd: State<() -> Unit>,
    currentOnPrimaryHue: State<(Float) -> Unit>
) {
    val down = awaitFirstDown()
    val cx = size.width / 2f
    val cy = size.height / 2f
    val stroke = 15.dp.toPx()
    // Example: height 200px and stroke 30px give ringRadius 85px.
    val ringRadius = (size.height.toFloat() - stroke) / 2f
    val ringStroke = stroke / 2f
    val hitHalf = (ringRadius + ringStroke + 16.dp.toPx())
    val innerRadius = ringRadius - ringStroke - 4.dp.toPx()
    val dotRadius = innerRadius * 0.72f

    val dist = (down.position - Offset(cx, cy)).getDistance()
    // Presses beyond the outer edge plus 16dp, or inside 35% of innerRadius, are not consumed and
    // fire no callbacks.
    if (dist > hitHalf || dist < innerRadius * 0.35f) return

    down.consume()
    currentOnInteractionStart.value()

    // Determine if a secondary dot was hit
    val hues = currentHues.value
    val hitDotIndex = hues.indices.firstOrNull { i ->
        if (i == 0) return@firstOrNull false // Index 0 is the primary hue, not a secondary dot
        val hue = hues[i]
        // Adding 180° draws hue 0 left of centre; y grows downward, so hues go clockwise on
        // screen.
        val rad = (hue + 180f) * Math.PI / 180.0
        val cos = Math.cos(rad).toFloat()
        val sin = Math.sin(rad).toFloat()
        val dotX = cx + dotRadius * cos
        val dotY = cy + dotRadius * sin
        (down.position - Offset(dotX, dotY)).getDistance() < 24.dp.toPx() ||
        (down.position - Offset(cx + ringRadius * cos, cy + ringRadius * sin)).getDistance() < 20.dp.toPx()
    }

    if (hitDotIndex != null) {
        currentOnSelectSecondary.value(hitDotIndex)
        // One-shot select, no drag for secondary dots
        do {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull() ?: break
            if (!change.pressed) break
            change.consume()
        } while (true)
    } else {
        fun updateAngle(pos: Offset) {
            val dx = pos.x - cx
            val dy = pos.y - cy
            // This undoes the +180° drawing offset: a press left of centre gives atan2 180°, then
            // (180−180+360)%360 = 0, hue 0.
            val angle = ((Math.atan2(dy.toDouble(), dx.toDouble()).toFloat() * 180f / Math.PI).toFloat() - 180f + 360f) % 360f
            currentOnPrimaryHue.value(angle)
        }

        updateAngle(down.position)

        do {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull() ?: break
            if (!change.pressed) break
            updateAngle(change.position)
            change.consume()
        } while (true)
    }

    currentOnInteractionEnd.value()
}
