/*
 * Handles pointer input for the stylus test canvas by running one stroke-tracking pass per
 * gesture. awaitEachGesture repeats the block after all pointers lift, and each pass builds a
 * fresh StylusTestStrokeGesture over the same shared state holders, so the pressure readouts, live
 * stroke and stroke list stay continuous across gestures.
 */
package com.ralvalor.paint.ui.home.stylus

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** One finger per gesture; further pointers are ignored. */
class StylusTestStrokeCanvasHandler(
    private val curvePoints: List<Offset>,
    private val currentRawPressure: MutableFloatState,
    private val currentMappedPressure: MutableFloatState,
    private val currentStrokePoints: MutableState<List<TestStrokePoint>?>,
    private val strokes: MutableState<List<TestStroke>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            with(
                StylusTestStrokeGesture(
                    curvePoints,
                    currentRawPressure,
                    currentMappedPressure,
                    currentStrokePoints,
                    strokes,
                ),
            ) { trackStroke() }
        }
    }
}
