/*
 * Turns vertical drag gestures into a slider fraction kept in Compose state. Every mutable value
 * is a state holder supplied by the caller, so the composable that creates the handler reads those
 * values and keeps them across gestures. Each move updates the speed, then the fraction, then
 * calls onFraction. Drag end and drag cancel both clear the dragging flag and the speed, and pass
 * the last fraction to onRelease if one was given.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlin.math.abs

/**
 * Drag handler for the vertical slider: maps the pointer's y position to a fraction
 * (top = 1, bottom = 0), tracks a smoothed drag speed and fires a haptic tick every 1/50 step.
 */
internal class ReVerticalSliderDragHandler(
    private val haptic: HapticFeedback,
    private val isDragging: MutableState<Boolean>,
    private val dragSpeed: MutableFloatState,
    private val onRelease: ((Float) -> Unit)?,
    private val localFraction: MutableFloatState,
    private val density: Density,
    private val onFraction: (Float) -> Unit,
    private val trackPx: MutableIntState,
    private val lastHapticStep: MutableIntState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectDragGestures waits for touch slop before onDragStart, so a plain tap changes
        // nothing. Speed is measured in dp per event and capped at 15: from a speed of 10, a 5 dp
        // move gives 10*0.6+5*0.4=8.
        detectDragGestures(
            onDragStart = {
                isDragging.value = true; dragSpeed.floatValue = 0f
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            },
            onDragEnd = { isDragging.value = false; dragSpeed.floatValue = 0f; onRelease?.invoke(localFraction.floatValue) },
            onDragCancel = { isDragging.value = false; dragSpeed.floatValue = 0f; onRelease?.invoke(localFraction.floatValue) },
            onDrag = { change, dragAmount ->
                val speed = (abs(dragAmount.y) / this@ReVerticalSliderDragHandler.density.density).coerceIn(0f, 15f)
                // Rises immediately, decays smoothly
                dragSpeed.floatValue = if (speed > dragSpeed.floatValue) speed else dragSpeed.floatValue * 0.6f + speed * 0.4f
                val fraction = 1f - (change.position.y / trackPx.intValue).coerceIn(0f, 1f)
                localFraction.floatValue = fraction
                onFraction(fraction)
                val step = (fraction * 50f).toInt()
                if (step != lastHapticStep.intValue) {
                    // Only the step values are compared, so skipped steps don't add ticks: a jump
                    // from fraction 0.37 (step 18) to 0.41 (step 20) gives a single tick.
                    lastHapticStep.intValue = step
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
                change.consume()
            }
        )
    }
}
