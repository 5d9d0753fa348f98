/*
 * A callable that closes a dropdown by setting the shared menu-open state to false.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
    }
}
