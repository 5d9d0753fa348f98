/*
 * Holds a position and a colour as separate Compose states, so composables reading either
 * recompose when it is reassigned.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

class EditableStop(initialPos: Float, initialColor: Color) {
    var pos by mutableFloatStateOf(initialPos)
    var color by mutableStateOf(initialColor)
}
