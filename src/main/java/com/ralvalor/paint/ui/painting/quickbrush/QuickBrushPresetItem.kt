package com.ralvalor.paint.ui.painting.quickbrush

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvalor.paint.R
import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.ui.painting.brush.rememberPresetThumb
import com.ralvalor.paint.ui.theme.AppColors

@Composable
internal fun QuickBrushPresetItem(
    items: List<BrushPresetInfo>,
    index: Int,
    favoritePresets: List<BrushPresetInfo>,
    vm: PaintViewModel,
    colors: AppColors,
) {
    // index must be valid in both items and favoritePresets. The row shows items[index], but the
    // arrows move favoritePresets[index]. items[index] throws if index is out of range.
    val item = items[index]
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.panel)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null thumbnail falls back to the generic brush icon below.
        val thumb = rememberPresetThumb(item.name, item.thumbBytes)
        Box(
            Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(colors.panelHi),
            contentAlignment = Alignment.Center,
        ) {
            if (thumb != null) {
                Image(
                    thumb.asImageBitmap(),
                    item.name,
                    Modifier.fillMaxSize(),
                )
            } else {
                Icon(
                    painterResource(R.drawable.ic_brush),
                    item.name,
                    Modifier.size(16.dp),
                    tint = colors.icon,
                )
            }
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                item.name,
                color = colors.text,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank group shows a fixed fallback label instead of an empty line.
            Text(
                item.group.ifBlank { "常用" },
                color = colors.subText,
                fontSize = 10.sp,
            )
        }
        IconButton(
            onClick = {
                if (index > 0) {
                    val moved = favoritePresets[index]
                    // Removing at index and reinserting at index - 1 swaps the preset with the one
                    // above it. For example, [A, B, C] at index 1 becomes [B, A, C].
                    val reordered = favoritePresets
                        .toMutableList()
                        .apply {
                            removeAt(index)
                            add(index - 1, moved)
                        }
                        .map { it.name }
                    // reorderFav receives the moved name together with the complete new order of
                    // names, not just a single offset.
                    vm.reorderFav(moved.name, reordered)
                }
            },
            Modifier.size(24.dp),
            enabled = index > 0,
        ) {
            Icon(
                painterResource(R.drawable.ic_chevron_up),
                "上移",
                Modifier.size(14.dp),
                tint = if (index > 0) colors.icon else colors.subText,
            )
        }
        IconButton(
            onClick = {
                if (index < favoritePresets.size - 1) {
                    val moved = favoritePresets[index]
                    // After removeAt, the list holds size - 1 entries. The guard keeps index + 1
                    // at or below that count, so add stays in range. For example, [A, B, C] at
                    // index 1 becomes [A, C, B].
                    val reordered = favoritePresets
                        .toMutableList()
                        .apply {
                            removeAt(index)
                            add(index + 1, moved)
                        }
                        .map { it.name }
                    vm.reorderFav(moved.name, reordered)
                }
            },
            Modifier.size(24.dp),
            enabled = index < favoritePresets.size - 1,
        ) {
            Icon(
                painterResource(R.drawable.ic_chevron_down),
                "下移",
                Modifier.size(14.dp),
                tint = if (index < favoritePresets.size - 1) colors.icon else colors.subText,
            )
        }
        // Removal is keyed by name, so it matches whatever favorite has this item's name.
        IconButton(
            onClick = { vm.removeFav(item.name) },
            Modifier.size(24.dp),
        ) {
            Icon(
                painterResource(R.drawable.ic_close),
                "移除",
                Modifier.size(14.dp),
                tint = colors.subText,
            )
        }
    }
}
