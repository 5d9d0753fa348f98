/*
 * Shows a floating tool panel with one row of two chips that confirm or abandon a crop. The
 * optional view model and haze state go unchanged to ToolFloatPanel. The chips only call the given
 * callbacks, so the crop work happens wherever onApply is supplied.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import dev.chrisbanes.haze.HazeState

/**
 * vm and hazeState default to null, so callers may build the panel without either.
 */
@Composable
fun CropPanel(
    rect: Rect,
    onApply: () -> Unit,
    onCancel: () -> Unit,
    vm: PaintViewModel? = null,
    hazeState: HazeState? = null,
) {
    ToolFloatPanel(Modifier, vm, hazeState) {
        // Chips sit 8 dp apart and are centred vertically within the row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Apply is shown selected and cancel in the danger colour; each chip just invokes
            // its callback.
            ToolFloatChip(stringResource(R.string.crop_apply), selected = true, onClick = onApply)
            ToolFloatChip(stringResource(R.string.common_cancel), danger = true, onClick = onCancel)
        }
    }
}
