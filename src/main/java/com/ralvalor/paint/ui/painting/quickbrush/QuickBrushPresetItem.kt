/*
 * Renders quick-brush preset rows in two forms. The composable function draws one favorite row: a
 * thumbnail or a fallback brush icon, the name and group, and buttons that move the favorite up or
 * down or remove it, each reported through PaintViewModel extension calls. The class of the same
 * name is a lazy-list item lambda. For a given index it works out whether the preset is the active
 * brush, keeps click and long-press actions in the composer's remembered slots, and passes them to
 * QuickBrushItem. Both forms index straight into the lists they receive, so the index must be in
 * range.
 */
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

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
import com.ralvalor.paint.core.removeFav
import com.ralvalor.paint.core.reorderFav
import com.ralvalor.paint.ui.painting.brush.rememberPresetThumb
import com.ralvalor.paint.ui.theme.AppColors
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.ralvalor.paint.model.Tool

@Composable
internal fun QuickBrushPresetItem(
    items: List<BrushPresetInfo>,
    index: Int,
    favoritePresets: List<BrushPresetInfo>,
    vm: PaintViewModel,
    colors: AppColors,
) {
    // The name, group and thumbnail come from items, but the move buttons read favoritePresets at
    // the same index. Both lists must therefore be in the same order, or a button would move a
    // different preset than the one shown.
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
        // The thumbnail is looked up by the preset name and its stored bytes. When
        // rememberPresetThumb yields null, the box shows the brush icon instead of an image.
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
            // A blank or whitespace-only group falls back to a fixed label, so the second line is
            // never empty.
            Text(
                item.group.ifBlank { "常用" },
                color = colors.subText,
                fontSize = 10.sp,
            )
        }
        // The button is disabled on the first row, and the click also re-checks index > 0.
        // Example: favorites [a, b, c, d] at index 2 become [a, c, b, d], and reorderFav receives
        // "c" with that full name list.
        IconButton(
            onClick = {
                if (index > 0) {
                    val moved = favoritePresets[index]
                    val reordered = favoritePresets
                        .toMutableList()
                        .apply {
                            removeAt(index)
                            add(index - 1, moved)
                        }
                        .map { it.name }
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
        // This mirrors the up button, shifting the item one slot later. It is disabled on the last
        // row, so a single favorite gets both move buttons disabled.
        IconButton(
            onClick = {
                if (index < favoritePresets.size - 1) {
                    val moved = favoritePresets[index]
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
        // Removal goes by preset name, not by position.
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

// 同 QuickBrushItemContent：预设列表的 item content lambda，按索引取出预设并渲染 QuickBrushItem。
internal class QuickBrushPresetItem(
    private val items: List<BrushPresetInfo>,
    private val vm: PaintViewModel,
    private val haptic: HapticFeedback,
    private val toastText: MutableState<String>,
    private val toastRevision: MutableLongState,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * The changed and dirty values are bit flags. Bits under 6 cover scope, bits under 0x30 cover
     * index, and bit 1 is passed as the second argument of shouldExecute.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty: Int
        // When the caller gives no information about scope, composer.changed decides: 4 marks it
        // changed and 2 marks it unchanged. The index check below does the same with 32 and 16.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped through skipToGroupEnd only when shouldExecute declines. Its first
        // argument is false exactly when the masked bits equal 146, as with scope and index both
        // unchanged (2 and 16) plus bit 128.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // index must be valid for items. No bounds check is made here.
            val info = items[index]
            // This group is closed by endReplaceGroup before the early return. The early return
            // keeps skipToGroupEnd from running after a full render.
            composer.startReplaceGroup(-652473717)
            sourceInformation(
                composer,
                "CN(preset)*323@14928L430,330@15414L314,320@14678L1089:QuickBrushWindow.kt#9aivms",
            )
            // A row counts as selected only while the brush tool is active and this preset's own
            // index field matches the view model's brush preset index. The index field is not the
            // list position.
            val selected = vm.currentToolId == Tool.BRUSH.id &&
                info.index == vm.brushPresetIndex
            sourceInformationMarkerStart(composer, -713776859, "CC(remember):QuickBrushWindow.kt#9igjgp")
            // The click action is rebuilt only when the vm, info or haptic instance differs, or
            // when the slot is still empty. Otherwise the same QuickBrushPresetApply instance is
            // reused across recompositions.
            val clickChanged = composer.changedInstance(vm) or composer.changedInstance(info) or
                composer.changedInstance(haptic)
            var rememberedClick = composer.rememberedValue()
            if (clickChanged || rememberedClick === Composer.Empty) {
                rememberedClick = QuickBrushPresetApply(vm, info, haptic, toastText, toastRevision)
                composer.updateRememberedValue(rememberedClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = rememberedClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -713761423, "CC(remember):QuickBrushWindow.kt#9igjgp")
            // The long-press action is keyed on haptic and info only. It reads the next remembered
            // slot, so these two remember blocks must keep their order.
            val longClickChanged = composer.changedInstance(haptic) or composer.changedInstance(info)
            var rememberedLongClick = composer.rememberedValue()
            if (longClickChanged || rememberedLongClick === Composer.Empty) {
                rememberedLongClick = QuickBrushPresetLongPress(haptic, info, toastText, toastRevision)
                composer.updateRememberedValue(rememberedLongClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onLongClick = rememberedLongClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            // The selection flag and both remembered actions go to QuickBrushItem along with the
            // preset.
            QuickBrushItem(info, selected, onClick, onLongClick, null, composer, 0, 16)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // When nothing relevant changed, the previously composed row is kept as is.
        composer.skipToGroupEnd()
    }
}
