package com.ralvalor.paint.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap handler for a preset slot in the fine-tune popup.
 * Long press deletes a filled slot; tap selects a filled slot or saves into an empty one.
 */
private class PresetTapHandler(
    private val presetVal: Double?,
    private val haptic: HapticFeedback,
    private val onDeletePreset: (Int) -> Unit,
    private val idx: Int,
    private val onSelectPreset: (Double) -> Unit,
    private val onSavePreset: (Int) -> Unit
) : PointerInputEventHandler {
    /**
     * Taps act on the presetVal and idx given at construction, so a slot whose value changes needs
     * a new handler.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = {
                if (presetVal != null) {
                    // A long press on an empty slot does nothing, not even a haptic, so only
                    // filled slots can be deleted.
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onDeletePreset(idx)
                }
            },
            onTap = {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                // An empty slot (null) saves, a filled slot selects
                if (presetVal != null) onSelectPreset(presetVal) else onSavePreset(idx)
            }
        )
    }
}
