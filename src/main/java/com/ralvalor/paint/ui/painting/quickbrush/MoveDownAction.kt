/*
 * Moves the preset at index one place down in the quick brush order by name, then persists the new
 * order; the last row is left alone.
 */
package com.ralvalor.paint.ui.painting.quickbrush

import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PaintViewModel

// MoveDown
internal class MoveDownAction(
    private val index: Int,
    private val favoritePresets: List<BrushPresetInfo>,
    private val vm: PaintViewModel
) : () -> Unit {
    override fun invoke() {
        if (index < favoritePresets.size - 1) {
            val list = favoritePresets.map { it.name }.toMutableList()
            val name = list.removeAt(index)
            // Index 0 in [A, B, C]: removing A leaves [B, C], and inserting at 1 gives [B, A, C].
            list.add(index + 1, name)
            vm.setQuickBrushOrder(list)
            vm.persistQuickBrushState()
        }
    }
}
