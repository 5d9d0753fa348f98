/*
 * Reads taps and horizontal drags on a slider as a 0..1 fraction of its width and passes each
 * value to the callback currently held in currentOnValue. Each gesture waits for a down, then
 * follows the first pointer until release. Once movement passes touch slop, it decides whether
 * this is a horizontal drag or a vertical scroll to give up on. During a drag, interacting and
 * dragFraction show the state to the caller, and both are cleared however the gesture ends.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SliderPointerHandler(
    private val currentOnValue: State<(Float) -> Unit>,
    private val currentOnRelease: State<(() -> Unit)?>,
    interactingState: MutableState<Boolean>,
    dragFractionState: MutableState<Float?>,
) : PointerInputEventHandler {
    private var interacting: Boolean by interactingState
    private var dragFraction: Float? by dragFractionState

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets the slider react even when another handler has
            // already consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            val w = size.width.toFloat()
            // With zero width every fraction would divide by zero, so the gesture is ignored.
            if (w <= 0f) return@awaitEachGesture
            val touchSlop = viewConfiguration.touchSlop
            var isHorizontalDrag = false
            var abortedOnExternalScroll = false
            try {
                while (true) {
                    val event = awaitPointerEvent()
                    // Only the first change is followed; an event with no changes ends the gesture
                    // without any release callback.
                    val change = event.changes.firstOrNull() ?: break
                    if (!change.pressed) {
                        if (!abortedOnExternalScroll) {
                            // A release without dragging counts as a tap at that position.
                            if (!isHorizontalDrag) {
                                // Example: on a slider 200 px wide, lifting at x = 50 sends 0.25.
                                currentOnValue.value((change.position.x / w).coerceIn(0f, 1f))
                            }
                            // Runs after both taps and drags, but never when the gesture was left
                            // to a vertical scroll.
                            currentOnRelease.value?.invoke()
                        }
                        break
                    }
                    if (abortedOnExternalScroll) break
                    // Offsets are measured from the down position, not the previous event, so slow
                    // drift adds up until it passes the slop.
                    val dx = change.position.x - down.position.x
                    val dy = change.position.y - down.position.y
                    val absX = kotlin.math.abs(dx)
                    val absY = kotlin.math.abs(dy)
                    if (!isHorizontalDrag) {
                        // Mostly vertical movement is left to an enclosing scroll.
                        if (absY > touchSlop && absY > absX) {
                            abortedOnExternalScroll = true
                            break
                        }
                        // Ties go to horizontal; once a drag is chosen, later vertical movement no
                        // longer aborts it.
                        if (absX > touchSlop && absX >= absY) {
                            isHorizontalDrag = true
                            interacting = true
                        }
                    }
                    if (isHorizontalDrag) {
                        // Consuming keeps enclosing scrollables from acting on the same movement.
                        change.consume()
                        val frac = (change.position.x / w).coerceIn(0f, 1f)
                        dragFraction = frac
                        currentOnValue.value(frac)
                    }
                }
            } finally {
                // finally also runs on coroutine cancellation, so interacting and dragFraction
                // cannot stay set after the gesture ends.
                dragFraction = null
                interacting = false
            }
        }
    }
}
