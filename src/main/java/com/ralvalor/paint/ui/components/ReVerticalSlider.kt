/*
 * Draws a vertical slider on a Canvas and hands touch input to ReVerticalSliderDragHandler through
 * pointerInput. The composable owns the states that both sides use: the drag flag, drag speed,
 * finger fraction, track height in pixels and last haptic step. It passes them into the handler
 * and reads them while drawing, so the thumb's position and size follow whatever those states
 * hold.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.ui.theme.morandi

/**
 * Vertical slider in 0..1, the top being 1. A drag reports each fraction to [onValueChange] and
 * the last one to [onValueRelease]; while dragging the thumb shows the finger's fraction and grows
 * with the drag's speed.
 */
@Composable
fun ReVerticalSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    onValueRelease: ((Float) -> Unit)? = null,
) {
    // The handler is built once inside remember. rememberUpdatedState lets it always call the
    // latest onValueChange and onValueRelease instead of the lambdas captured on first
    // composition.
    val currentOnValue = rememberUpdatedState(onValueChange)
    val currentOnRelease = rememberUpdatedState(onValueRelease)
    val isDragging = remember { mutableStateOf(false) }
    val dragSpeed = remember { mutableFloatStateOf(0f) }
    val localFraction = remember { mutableFloatStateOf(value) }
    // Starts at 1 rather than 0, and onSizeChanged also coerces the height to at least 1, so the
    // handler never sees a zero track height.
    val trackPx = remember { mutableIntStateOf(1) }
    val lastHapticStep = remember { mutableIntStateOf(-1) }
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Remembered with no keys, so the handler keeps the haptic feedback and density from the first
    // composition.
    val handler = remember {
        ReVerticalSliderDragHandler(
            haptic, isDragging, dragSpeed, { f -> currentOnRelease.value?.invoke(f) }, localFraction, density,
            { f -> currentOnValue.value(f) }, trackPx, lastHapticStep,
        )
    }
    val accent = morandi.accent
    val track = morandi.panelHi
    val thumb = morandi.panel
    Canvas(modifier.width(24.dp).onSizeChanged { trackPx.intValue = it.height.coerceAtLeast(1) }.pointerInput(Unit, handler)) {
        // While dragging, the thumb follows localFraction instead of value, so it tracks the
        // finger before the caller feeds a new value back. Example: a fraction of 0.25 on a 200 px
        // canvas puts the thumb at y = 150.
        val fraction = (if (isDragging.value) localFraction.floatValue else value).coerceIn(0f, 1f)
        val cx = size.width / 2f
        val y = size.height * (1f - fraction)
        val stroke = 4.dp.toPx()
        // Adds 3 dp to the 6 dp base for every 15 units of dragSpeed, so a dragSpeed of 30 gives
        // 12 dp. The inner circle is 2 dp smaller and leaves an accent ring.
        val r = (6.dp + (dragSpeed.floatValue / 15f * 3f).dp).toPx()
        drawLine(track, Offset(cx, 0f), Offset(cx, size.height), stroke, StrokeCap.Round)
        // The accent segment runs from the thumb down to the bottom and marks the filled part
        // below the value.
        drawLine(accent, Offset(cx, y), Offset(cx, size.height), stroke, StrokeCap.Round)
        drawCircle(accent, r, Offset(cx, y))
        drawCircle(thumb, r - 2.dp.toPx(), Offset(cx, y))
    }
}
