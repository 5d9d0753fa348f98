/*
 * Loads the stored selection at a fixed index with mode 0, as the Replace menu entry does.
 */
package com.ralvalor.paint.ui.painting.panels

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.loadStoredSelectionAction

internal class LoadSelectionReplace(
    private val vm: PaintViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        loadStoredSelectionAction(vm, index, 0)
    }
}
