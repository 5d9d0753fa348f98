/*
 * Draws the 14dp down-arrow for a quick brush row, dimmed when the row is last and cannot move
 * down.
 */
package com.ralvalor.paint.ui.painting.quickbrush

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.ui.theme.AppColors

@Composable
private fun MoveDownIcon(
    index: Int,
    favoritePresets: List<BrushPresetInfo>,
    colors: AppColors
) {
    // Uses the same bound as MoveDownAction: with 3 presets, indexes 0 and 1 get the icon tint and
    // index 2 gets subText at 30% alpha.
    Icon(
        Icons.Rounded.ArrowDownward, "Move Down",
        modifier = Modifier.size(14.dp),
        tint = if (index < favoritePresets.size - 1) colors.icon
        else colors.subText.copy(alpha = 0.3f)
    )
}
