/*
 * Ends an earlier press on a row's interaction source by emitting a cancel for it.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction

internal suspend fun layerRowOuterPressCancel(
    rowInteraction: MutableInteractionSource,
    press: PressInteraction.Press,
) {
    // Cancel wraps the same Press instance, so listeners can match and drop it.
    rowInteraction.emit(PressInteraction.Cancel(press))
}
