/*
 * Draws the 14dp up-arrow for a quick brush row, faded to subText at 30% alpha on the first row,
 * where MoveUpAction does nothing.
 */
package com.ralvalor.paint.ui.painting.quickbrush

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.ui.theme.AppColors

@Composable
private fun MoveUpIcon(index: Int, colors: AppColors) {
    // Only index 0 is blocked, so no preset list is needed here.
    Icon(
        Icons.Rounded.ArrowUpward, "Move Up",
        modifier = Modifier.size(14.dp),
        tint = if (index > 0) colors.icon
        else colors.subText.copy(alpha = 0.3f)
    )
}
