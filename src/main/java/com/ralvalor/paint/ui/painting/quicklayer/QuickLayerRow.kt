package com.ralvalor.paint.ui.painting.quicklayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalHapticFeedback
import com.ralvalor.paint.core.PaintViewModel

/**
 * One row of the quick layer window's list, drawn by [QuickLayerItemContent]: a tap on the row
 * runs [onClick] (select the layer). Group rows fold through their own chevron, so
 * [onTogglePanel] and [onLongPress] have no part of the row here.
 */
@Composable
internal fun LazyItemScope.LayerRow(
    model: PaintViewModel,
    layer: PaintViewModel.LayerUiState,
    onClick: () -> Unit,
    onTogglePanel: () -> Unit,
    onLongPress: () -> Unit,
) {
    QuickLayerItemContent(listOf(layer), model, LocalHapticFeedback.current) { onClick() }.invoke(this, 0)
}
