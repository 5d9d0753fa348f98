/*
 * Invoking this stores its preset in the shared state as the one pending deletion.
 */
package com.ralvalor.paint.ui.create

import androidx.compose.runtime.MutableState

internal class DeletePresetActionB(
    private val item: CanvasPresetItem,
    private val state: MutableState<CanvasPresetItem?>
) : Function0<Unit> {
    override fun invoke() {
        state.value = item
    }
}
