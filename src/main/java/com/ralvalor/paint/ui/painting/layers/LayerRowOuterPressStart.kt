/*
 * Starts a press on a row's interaction source by emitting the given Press.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction

internal suspend fun layerRowOuterPressStart(
    rowInteraction: MutableInteractionSource,
    press: PressInteraction.Press,
) {
    // Callers must later emit Release or Cancel wrapping this instance.
    rowInteraction.emit(press)
}
