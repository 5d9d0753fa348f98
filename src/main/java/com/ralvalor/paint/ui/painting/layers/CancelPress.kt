package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction

// Cancels the given press on the row's interaction source.
private suspend fun cancelPress(rowInteraction: MutableInteractionSource, press: PressInteraction.Press) {
    // Cancel must wrap the same Press so collectors clear that press's state.
    rowInteraction.emit(PressInteraction.Cancel(press))
}
