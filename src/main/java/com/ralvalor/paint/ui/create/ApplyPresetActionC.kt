/*
 * Wraps one preset and an apply callback as a no-argument action.
 */
package com.ralvalor.paint.ui.create

internal class ApplyPresetActionC(
    private val applyPreset: (CanvasPresetItem) -> Unit,
    private val item: CanvasPresetItem
) : Function0<Unit> {
    override fun invoke() {
        applyPreset(item)
    }
}
