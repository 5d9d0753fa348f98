/*
 * Turns one pointer-down gesture into a stroke. It follows the first pointer's id, pushes each
 * sample's raw and spline-mapped pressure into the readouts, and republishes the live point list
 * after every event. When the pointer lifts or vanishes, it appends the collected points as a
 * TestStroke and clears the live stroke.
 */
package com.ralvalor.paint.ui.home.stylus

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Gesture logic for a single pointer down: records the stroke of the first pointer until it is
 * released, updating the live pressure readouts, then appends the finished stroke.
 */
class StylusTestStrokeGesture(
    private val curvePoints: List<Offset>,
    private val currentRawPressure: MutableFloatState,
    private val currentMappedPressure: MutableFloatState,
    private val currentStrokePoints: MutableState<List<TestStrokePoint>?>,
    private val strokes: MutableState<List<TestStroke>>,
) {
    suspend fun AwaitPointerEventScope.trackStroke() {
        // With requireUnconsumed set to false, a down already consumed by another handler still
        // starts a stroke.
        val firstEvent = awaitFirstDown(requireUnconsumed = false)
        firstEvent.consume()
        var activePointerId = firstEvent.id
        // Devices without pressure support report 0; fall back to a medium pressure.
        val initialPressure = if (firstEvent.pressure > 0f) firstEvent.pressure else 0.5f
        currentRawPressure.floatValue = initialPressure
        // The mapped readout comes from evaluateSpline over curvePoints, using the same pressure
        // that is stored in the point.
        currentMappedPressure.floatValue = evaluateSpline(curvePoints, initialPressure)
        val points = mutableListOf(
            TestStrokePoint(
                x = firstEvent.position.x,
                y = firstEvent.position.y,
                pressure = initialPressure,
            ),
        )
        // A toList copy is published so that later adds to the mutable list never change the value
        // the state already holds.
        currentStrokePoints.value = points.toList()
        while (true) {
            val up = awaitPointerEvent().changes.firstOrNull { it.id == activePointerId }
            // The stroke ends on release or when the tracked pointer is missing from an event;
            // other pointers are never consumed or recorded.
            if (up == null || !up.pressed) break
            up.consume()
            val pp = if (up.pressure > 0f) up.pressure else 0.5f
            currentRawPressure.floatValue = pp
            currentMappedPressure.floatValue = evaluateSpline(curvePoints, pp)
            points.add(TestStrokePoint(up.position.x, up.position.y, pp))
            currentStrokePoints.value = points.toList()
        }
        // A new list is built so previous strokes keep their order and the state receives a new
        // value.
        strokes.value = strokes.value + TestStroke(points.toList())
        currentStrokePoints.value = null
    }
}
