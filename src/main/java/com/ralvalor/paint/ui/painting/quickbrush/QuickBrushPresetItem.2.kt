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
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.Tool

// 同 QuickBrushItemContent：预设列表的 item content lambda，按索引取出预设并渲染 QuickBrushItem。
private class QuickBrushPresetItem(
    private val items: List<BrushPresetInfo>,
    private val vm: PaintViewModel,
    private val haptic: HapticFeedback,
    private val toastText: MutableState<String?>,
    private val toastRevision: MutableLongState,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty: Int
        // If bits 6 of changed are zero, scope's state is unknown and is compared here: 4 is
        // changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        // Same scheme for index in bits 0x30: 32 is changed, 16 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip only when dirty and 0x93 is 146 (2+16+128): both inputs unchanged, bit 128 set, bit
        // 1 clear.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val info = items[index]
            composer.startReplaceGroup(-652473717)
            sourceInformation(
                composer,
                "CN(preset)*323@14928L430,330@15414L314,320@14678L1089:QuickBrushWindow.kt#9aivms",
            )
            // Needs the brush tool active and a match on the preset's own index field rather than
            // its list position.
            val selected = vm.currentToolId == Tool.BRUSH.id &&
                info.index == vm.brushPresetIndex
            sourceInformationMarkerStart(composer, -713776859, "CC(remember):QuickBrushWindow.kt#9igjgp")
            // or evaluates all three checks every time; short-circuiting would skip composer slot
            // reads and shift later remembered values.
            val clickChanged = composer.changedInstance(vm) or composer.changedInstance(info) or
                composer.changedInstance(haptic)
            var rememberedClick = composer.rememberedValue()
            if (clickChanged || rememberedClick === Composer.Empty) {
                // Only vm, info or haptic trigger a rebuild; toastText and toastRevision stay as
                // first captured.
                rememberedClick = QuickBrushClickAction(vm, info, haptic, toastText, toastRevision)
                composer.updateRememberedValue(rememberedClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = rememberedClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -713761423, "CC(remember):QuickBrushWindow.kt#9igjgp")
            val longClickChanged = composer.changedInstance(haptic) or composer.changedInstance(info)
            var rememberedLongClick = composer.rememberedValue()
            if (longClickChanged || rememberedLongClick === Composer.Empty) {
                rememberedLongClick = QuickBrushLongClickAction(haptic, info, toastText, toastRevision)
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
        // Nothing changed, so this item's earlier output is reused.
        composer.skipToGroupEnd()
    }
}
