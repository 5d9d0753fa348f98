/*
 * Moves the preset at index one place up in the quick brush order by name, then persists the new
 * order; the top row is left alone.
 */
package com.ralvalor.paint.ui.painting.quickbrush

import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PaintViewModel

// MoveUp
internal class MoveUpAction(
    private val index: Int,
    private val favoritePresets: List<BrushPresetInfo>,
    private val vm: PaintViewModel
) : () -> Unit {
    override fun invoke() {
        if (index > 0) {
            val list = favoritePresets.map { it.name }.toMutableList()
            val name = list.removeAt(index)
            // Index 2 in [A, B, C] gives [A, C, B].
            list.add(index - 1, name)
            vm.setQuickBrushOrder(list)
            vm.persistQuickBrushState()
        }
    }
}
