/*
 * A callable that opens a dropdown by setting the shared menu-open state to true.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = true
    }
}
