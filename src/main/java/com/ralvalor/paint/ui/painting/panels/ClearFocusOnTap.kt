/*
 * Pointer input helper that clears focus on each detected tap; it suspends while detectTapGestures
 * listens.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 检测点击操作，清除焦点。
 */
private suspend fun PointerInputScope.clearFocusOnTap(focusManager: FocusManager) {
    detectTapGestures(
        onTap = {
            focusManager.clearFocus()
        }
    )
}
