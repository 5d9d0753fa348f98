/*
 * Toggles a preset's favorite status by passing its name, not its index, to the view model. It
 * runs as soon as presetRowToggleFavorite is called.
 */
package com.ralvalor.paint.ui.painting.brush

import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PaintViewModel

private class ToggleFavoritePresetAction(
    private val vm: PaintViewModel,
    private val preset: BrushPresetInfo,
) : () -> Unit {
    override fun invoke() {
        vm.toggleFavoriteBrush(preset.name)
    }
}

internal fun presetRowToggleFavorite(vm: PaintViewModel, preset: BrushPresetInfo) = ToggleFavoritePresetAction(vm, preset)()
