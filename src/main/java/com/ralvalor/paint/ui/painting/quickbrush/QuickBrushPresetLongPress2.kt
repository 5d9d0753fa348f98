/*
 * Long-press action that only informs: haptic feedback plus a toast naming the preset's group and
 * name.
 */
package com.ralvalor.paint.ui.painting.quickbrush

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.ralvalor.paint.core.BrushPresetInfo

class QuickBrushPresetLongPress2(private val haptic: HapticFeedback, private val preset: BrushPresetInfo, private val toastText: MutableState<String>, private val toastRevision: MutableLongState) : Function0<Unit> {
  
  override fun invoke() {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    val group = preset.group.ifBlank { "常用" }
    val name = preset.name
    // For group "Ink" and name "Pen", the toast reads "Ink · Pen".
    toastText.value = "$group · $name"
    toastRevision.longValue = toastRevision.longValue + 1L
  }
}
