/*
 * Runs inside a tap gesture's press handler and reports its outcome as interactions on the given
 * scope.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Forwards the press lifecycle (press, then release or cancel) to the row's interaction source.
internal suspend fun PressGestureScope.layerRowPressGesture(
    scope: CoroutineScope,
    rowInteraction: MutableInteractionSource,
    offset: Offset,
) {
    // One Press instance is shared by every emit below so the end event pairs with it.
    val press = PressInteraction.Press(offset)
    // Launched, not awaited, so waiting for release starts at once even if emit suspends.
    scope.launch { rowInteraction.emit(press) }
    // True on pointer up; false when the gesture is cancelled or consumed.
    if (tryAwaitRelease()) {
        scope.launch { rowInteraction.emit(PressInteraction.Release(press)) }
    } else {
        scope.launch { rowInteraction.emit(PressInteraction.Cancel(press)) }
    }
}
