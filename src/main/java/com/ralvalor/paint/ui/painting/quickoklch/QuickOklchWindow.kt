package com.ralvalor.paint.ui.painting.quickoklch

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.model.OklchColor
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Lightness/Chroma slice at the current hue: x maps to chroma (0..maxChroma),
 * y maps to lightness (top = 1, bottom = 0). Chroma is clamped to the gamut.
 */
@Composable
fun OklchLCSlicePlaneView(
    oklch: OklchColor,
    maxChroma: Float,
    onColorChange: (OklchColor) -> Unit,
    onInteractionStart: () -> Unit,
    onInteractionEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The pointer coroutine restarts only when maxChroma changes, so it reads these updated
    // holders to see the latest color and callbacks without cutting off a gesture in progress.
    val currentOklch by rememberUpdatedState(oklch)
    val currentOnColorChange by rememberUpdatedState(onColorChange)
    val currentOnInteractionStart by rememberUpdatedState(onInteractionStart)
    val currentOnInteractionEnd by rememberUpdatedState(onInteractionEnd)

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(maxChroma) {
                val handleTouch: (Offset) -> Unit = { offset ->
                    val width = size.width.toFloat()
                    val height = size.height.toFloat()
                    if (width > 0f && height > 0f) {
                        // Top edge gives lightness 1 and bottom gives 0. For example, height 200
                        // and y 50 give l = 0.75.
                        val l = (1f - offset.y / height).coerceIn(0f, 1f)
                        val c = (offset.x / width * maxChroma).coerceIn(0f, maxChroma)
                        val h = currentOklch.h
                        // Chroma is capped at the gamut limit for this l and h, so the result can
                        // sit left of the finger. For example, width 300, x 150 and maxChroma 0.4
                        // give c = 0.2 before the cap.
                        val clampedC = c.coerceAtMost(OklchColor.findMaxChromaInGamut(l, h))
                        currentOnColorChange(OklchColor(l, clampedC, h))
                    }
                }
                awaitEachGesture {
                    // The gesture starts even if another handler already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    currentOnInteractionStart()
                    handleTouch(down.position)
                    // Track the initial pointer until it is lifted or disappears.
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id }
                        // A pointer that is missing from the event or no longer pressed ends the
                        // interaction.
                        if (change == null || !change.pressed) {
                            currentOnInteractionEnd()
                            break
                        }
                        handleTouch(change.position)
                        change.consume()
                    }
                }
            }
    )
}

/**
 * Chroma & Hue wheel at the current lightness: angle maps to hue, distance from
 * the center maps to the fraction of the maximum in-gamut chroma for that hue.
 */
@Composable
fun OklchLightnessWheelView(
    oklch: OklchColor,
    onColorChange: (OklchColor) -> Unit,
    onInteractionStart: () -> Unit,
    onInteractionEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Active fraction within the current hue's chroma envelope.
    var activeSatRatio by remember { mutableFloatStateOf(0.5f) }

    // The pointer coroutine never restarts, so it relies on these holders for the current
    // lightness and callbacks.
    val currentOklch by rememberUpdatedState(oklch)
    val currentOnColorChange by rememberUpdatedState(onColorChange)
    val currentOnInteractionStart by rememberUpdatedState(onInteractionStart)
    val currentOnInteractionEnd by rememberUpdatedState(onInteractionEnd)

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                val handleTouch: (Offset) -> Unit = { offset ->
                    val edgePx = 8.dp.toPx()
                    val centerX = size.width / 2f
                    val centerY = size.height / 2f
                    val radius = (size.width - edgePx * 2f) / 2f
                    val dx = offset.x - centerX
                    val dy = offset.y - centerY
                    val ratio = (sqrt(dx * dx + dy * dy) / radius).coerceIn(0f, 1f)
                    var hue = atan2(dy, dx) * 57.295776f
                    if (hue < 0f) hue += 360f
                    activeSatRatio = ratio
                    val l = currentOklch.l
                    val c = ratio * OklchColor.findMaxChromaInGamut(l, hue)
                    currentOnColorChange(OklchColor(l, c, hue))
                }
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    currentOnInteractionStart()
                    handleTouch(down.position)
                    // Track the initial pointer until it is lifted or disappears.
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id }
                        if (change == null || !change.pressed) {
                            currentOnInteractionEnd()
                            break
                        }
                        handleTouch(change.position)
                        change.consume()
                    }
                }
            }
    )
}
