/*
 * Applies a color chosen in the picker to the active gradient stop, then hides the picker by
 * clearing the shared visibility flag.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class GradientColorCallback(
    private val activeStop: EditableStop,
    private val showColorPicker: MutableState<Boolean>,
) : (Color) -> Unit {
    override fun invoke(picked: Color) {
        activeStop.color = picked
        showColorPicker.value = false
    }
}
