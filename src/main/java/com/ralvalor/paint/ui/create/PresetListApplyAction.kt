/*
 * List-card click action that forwards its one preset to the apply callback.
 */
package com.ralvalor.paint.ui.create

internal class PresetListApplyAction(
    private val applyPreset: (CanvasPresetItem) -> Unit,
    private val item: CanvasPresetItem
) : Function0<Unit> {
    override fun invoke() {
        applyPreset(item)
    }
}
