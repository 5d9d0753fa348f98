/*
 * Unfavorites a preset and drops its name from the quick brush order, then persists the result.
 */
package com.ralvalor.paint.ui.painting.quickbrush

import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PaintViewModel

// Remove Favorite
internal class RemoveFavoriteAction(
    private val vm: PaintViewModel,
    private val preset: BrushPresetInfo
) : () -> Unit {
    override fun invoke() {
        vm.toggleFavoriteBrush(preset.name)
        vm.setQuickBrushOrder(vm.quickBrushOrder - preset.name)
        // Persisting last saves the state after both changes.
        vm.persistQuickBrushState()
    }
}
