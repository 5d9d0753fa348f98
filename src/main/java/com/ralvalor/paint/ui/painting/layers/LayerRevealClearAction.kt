/*
 * Callable as a plain no-argument function, it writes null into the shared revealedIndex through
 * setRevealedIndex.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.runtime.MutableState

/** 清除当前揭示行，不切换组折叠。 */
internal class LayerRevealClearAction(
    private val revealedIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        setRevealedIndex(revealedIndex, null)
    }
}
