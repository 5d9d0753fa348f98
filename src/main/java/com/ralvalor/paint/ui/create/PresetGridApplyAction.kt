/*
 * Zero-argument grid click action that passes its fixed preset to the apply callback.
 */
package com.ralvalor.paint.ui.create

internal class PresetGridApplyAction(
    private val applyPreset: (CanvasPresetItem) -> Unit,
    private val item: CanvasPresetItem
) : Function0<Unit> {
    override fun invoke() {
        applyPreset(item)
    }
}
