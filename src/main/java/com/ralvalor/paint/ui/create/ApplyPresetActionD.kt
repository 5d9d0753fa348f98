/*
 * Binds one preset to an apply callback; invoking it applies that preset.
 */
package com.ralvalor.paint.ui.create

internal class ApplyPresetActionD(
    private val applyPreset: (CanvasPresetItem) -> Unit,
    private val item: CanvasPresetItem
) : Function0<Unit> {
    override fun invoke() {
        applyPreset(item)
    }
}
