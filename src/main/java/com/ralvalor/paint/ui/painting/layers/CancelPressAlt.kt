package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction

// Cancels the given press on the row's interaction source.
private suspend fun cancelPressAlt(rowInteraction: MutableInteractionSource, press: PressInteraction.Press) {
    // Passing the original Press lets collectors match and drop it from pressed state.
    rowInteraction.emit(PressInteraction.Cancel(press))
}
