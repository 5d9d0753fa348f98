/*
 * Renders one row of the quick-brush preset list. It first works out from the composer's change
 * flags whether the row can be skipped. Otherwise it looks up the preset at the given index, works
 * out whether that preset is selected, and passes cached click and long-press handlers to
 * QuickBrushItem. The toast state objects reach the handlers but are never compared when deciding
 * whether to rebuild those handlers.
 */
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package com.ralvalor.paint.ui.painting.quickbrush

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
import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.model.Tool

// LazyList item content lambda：按索引取出预设，渲染 QuickBrushItem，
// 点击与长按回调经 composer 记住，仅在依赖实例变化时重建。
internal class QuickBrushItemContent(
    private val items: List<BrushPresetInfo>,
    private val vm: com.ralvalor.paint.core.PaintViewModel,
    private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val toastText: MutableState<String>,
    private val toastRevision: MutableLongState,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty: Int
        // When the caller left the scope bits of changed unset, the composer is asked directly: 4
        // means scope changed and 2 means unchanged. Otherwise the caller's flags are kept.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        // The same check applies to index on the next bits, with 32 for changed and 16 for
        // unchanged. For example, changed = 128 with scope and index both unchanged gives dirty =
        // 128 or 2 or 16 = 146.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless the masked flags equal 146, meaning scope and index are unchanged,
        // bit 128 is set and bit 0 is clear. With dirty = 146 the first argument is false.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws IndexOutOfBoundsException when index is outside items.
            val info = items[index]
            composer.startReplaceGroup(-1120780114)
            sourceInformation(
                composer,
                "CN(preset)*518@25357L430,525@25843L314,515@25107L1089:QuickBrushWindow.kt#9aivms",
            )
            // A row is selected only while the brush tool is current and its own index equals the
            // view model's preset index, so with any other tool no row is selected.
            val selected = vm.currentToolId == Tool.BRUSH.id &&
                info.index == vm.brushPresetIndex
            sourceInformationMarkerStart(composer, -1837262174, "CC(remember):QuickBrushWindow.kt#9igjgp")
            // Non-short-circuit or makes every changedInstance call run on each pass, keeping the
            // sequence of composer checks the same.
            val clickChanged = composer.changedInstance(vm) or composer.changedInstance(info) or
                composer.changedInstance(haptic)
            var rememberedClick = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, so a new handler is created and stored;
            // replacing only toastText or toastRevision keeps the old handler.
            if (clickChanged || rememberedClick === Composer.Empty) {
                rememberedClick = QuickBrushPresetApply(vm, info, haptic, toastText, toastRevision)
                composer.updateRememberedValue(rememberedClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = rememberedClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -1837246738, "CC(remember):QuickBrushWindow.kt#9igjgp")
            // The long-press handler depends only on haptic and info; a new vm does not rebuild
            // it.
            val longClickChanged = composer.changedInstance(haptic) or composer.changedInstance(info)
            var rememberedLongClick = composer.rememberedValue()
            if (longClickChanged || rememberedLongClick === Composer.Empty) {
                rememberedLongClick = QuickBrushPresetLongPress(haptic, info, toastText, toastRevision)
                composer.updateRememberedValue(rememberedLongClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onLongClick = rememberedLongClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            QuickBrushItem(info, selected, onClick, onLongClick, null, composer, 0, 16)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Reached only when shouldExecute returned false, leaving the row's earlier output in
        // place.
        composer.skipToGroupEnd()
    }
}
