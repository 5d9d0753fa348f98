/*
 * Turns horizontal drags on a slider track into a 0..1 fraction, a smoothed drag speed and haptic
 * ticks. Its fields delegate to Compose states that the caller passes in, so the caller sees every
 * write made here, and the last haptic step carries over from one gesture to the next. A drag
 * start marks dragging and gives a tick. Each move reports the fraction through onFraction. An end
 * or a cancel reports the last fraction to onRelease.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

internal class HorizontalSliderDragHandler(
    private val haptic: HapticFeedback,
    isDraggingState: MutableState<Boolean>,
    dragSpeedState: MutableFloatState,
    private val onRelease: ((Float) -> Unit)?,
    localFractionState: MutableFloatState,
    private val density: Density,
    private val onFraction: (Float) -> Unit,
    trackPxState: MutableIntState,
    lastHapticStepState: MutableIntState,
) : PointerInputEventHandler {
    private var isDragging: Boolean by isDraggingState
    private var dragSpeed: Float by dragSpeedState
    private var localFraction: Float by localFractionState
    private var trackPx: Int by trackPxState
    private var lastHapticStep: Int by lastHapticStepState

    override suspend fun PointerInputScope.invoke() {
        // End and cancel are handled alike, so a cancelled drag still commits the last fraction
        // through onRelease.
        detectDragGestures(
            onDragStart = {
                isDragging = true
                dragSpeed = 0f
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            },
            onDragEnd = {
                isDragging = false
                dragSpeed = 0f
                onRelease?.invoke(localFraction)
            },
            onDragCancel = {
                isDragging = false
                dragSpeed = 0f
                onRelease?.invoke(localFraction)
            },
            onDrag = { change, dragDelta ->
                // Horizontal speed in dp per event: rises instantly, decays smoothly.
                val dimAmount = (kotlin.math.abs(dragDelta.x) / this@HorizontalSliderDragHandler.density.density)
                    .coerceIn(0f, 15f)
                if (dimAmount > this@HorizontalSliderDragHandler.dragSpeed) {
                    // A faster event replaces the speed at once: a 12 dp jump replaces a speed of
                    // 4 immediately.
                    dragSpeed = dimAmount
                } else {
                    // Otherwise the speed blends toward the new event. From 10 with an event of 4,
                    // it becomes 6 + 1.6 = 7.6.
                    dragSpeed = this@HorizontalSliderDragHandler.dragSpeed * 0.6f + dimAmount * 0.4f
                }

                val fraction = (change.position.x / trackPx).coerceIn(0f, 1f)
                localFraction = fraction
                onFraction(fraction)

                // One haptic tick per 1/50 of the track.
                val newStep = (fraction * 50f).toInt()
                if (newStep != lastHapticStep) {
                    lastHapticStep = newStep
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
                change.consume()
            }
        )
    }
}
