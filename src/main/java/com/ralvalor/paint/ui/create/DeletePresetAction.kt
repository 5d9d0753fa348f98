/*
 * When invoked, writes its preset into the shared state, marking it for deletion.
 */
package com.ralvalor.paint.ui.create

import androidx.compose.runtime.MutableState

internal class DeletePresetAction(
    private val item: CanvasPresetItem,
    private val state: MutableState<CanvasPresetItem?>
) : Function0<Unit> {
    override fun invoke() {
        state.value = item
    }
}
