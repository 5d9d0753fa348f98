/*
 * Tap action for a brush preset. It switches to the brush tool, selects the preset by its index,
 * gives a short haptic tick and shows the preset's name as a toast.
 */
package com.ralvalor.paint.ui.painting.quickbrush

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.applyTool
import com.ralvalor.paint.core.selectBrushPreset
import com.ralvalor.paint.model.Tool

class QuickBrushPresetApply(private val vm: PaintViewModel, private val preset: BrushPresetInfo, private val haptic: HapticFeedback, private val toastText: MutableState<String>, private val toastRevision: MutableLongState) : Function0<Unit> {
  
  override fun invoke() {
    vm.applyTool(Tool.BRUSH.id)
    vm.selectBrushPreset(preset.index)
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    toastText.value = preset.name
    // The revision changes on every call, even when the name matches the last toast, so a repeated
    // tap can be told apart.
    toastRevision.longValue = toastRevision.longValue + 1L
  }
}
