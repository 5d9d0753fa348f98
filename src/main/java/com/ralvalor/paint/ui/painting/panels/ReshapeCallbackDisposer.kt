/*
 * Lets a disposable effect clear the reshape target. The callback is read from the State at
 * dispose time rather than captured earlier, so whichever callback the State holds then receives
 * null.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerId

private fun currentReshapeCallback(
    callbackState: State<(PointerId?) -> Unit>
): (PointerId?) -> Unit = callbackState.value

private class ReshapeCallbackDisposer(
    private val callbackState: State<(PointerId?) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        // Clears the current reshape target when the effect leaves composition.
        currentReshapeCallback(callbackState).invoke(null)
    }
}
