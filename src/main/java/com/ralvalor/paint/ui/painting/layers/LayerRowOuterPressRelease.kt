/*
 * Ends an earlier press on a row's interaction source by emitting a release for it.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction

internal suspend fun layerRowOuterPressRelease(
    rowInteraction: MutableInteractionSource,
    press: PressInteraction.Press,
) {
    // Release wraps the same Press instance, so listeners can match and clear it.
    rowInteraction.emit(PressInteraction.Release(press))
}
