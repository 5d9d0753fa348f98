/*
 * Callable click action for a group row: it clears the revealed row, then toggles that group's
 * collapse.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.toggleGroupCollapsed

/** 组/文件夹：清除当前揭示行并切换折叠。 */
internal class LayerGroupToggleAction(
    private val vm: PaintViewModel,
    private val layer: PaintViewModel.LayerUiState,
    private val revealedIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        setRevealedIndex(revealedIndex, null)
        // Groups are keyed by layer name here, not by index.
        vm.toggleGroupCollapsed(layer.name)
    }
}
