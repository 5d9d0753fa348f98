/*
 * Long-press action for a brush preset. It gives long-press haptic feedback and shows the preset's
 * group and name as a toast, without applying the preset.
 */
package com.ralvalor.paint.ui.painting.quickbrush

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.ralvalor.paint.core.BrushPresetInfo

class QuickBrushPresetLongPress(private val haptic: HapticFeedback, private val preset: BrushPresetInfo, private val toastText: MutableState<String>, private val toastRevision: MutableLongState) : Function0<Unit> {
  
  override fun invoke() {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // A blank group, including one made only of spaces, falls back to the fixed default label.
    val group = preset.group.ifBlank { "常用" }
    val name = preset.name
    toastText.value = "$group · $name"
    toastRevision.longValue = toastRevision.longValue + 1L
  }
}
