/*
 * Draws the 15dp delete-outline icon for a quick brush row, always tinted subText with no dimmed
 * state, matching RemoveFavoriteAction, which has no index guard.
 */
package com.ralvalor.paint.ui.painting.quickbrush

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.ui.theme.AppColors

@Composable
private fun RemoveIcon(colors: AppColors) {
    Icon(
        Icons.Rounded.DeleteOutline, "Remove",
        modifier = Modifier.size(15.dp),
        tint = colors.subText
    )
}
