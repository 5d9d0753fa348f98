/*
 * Turns a key event from the rename dialog into submit or dismiss. It returns true when it has
 * consumed the event.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** 이름 변경 대화상자의 키 처리: Enter 는 유효할 때만 제출, Escape 는 닫기. */
internal class RenameKeyHandler(
    private val isValid: Boolean,
    private val submit: () -> Unit,
    private val onDismiss: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is handled, so one press acts once.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Enter, Key.NumPadEnter -> {
                // isValid is fixed when the handler is built. An invalid Enter returns false and
                // is left unconsumed.
                if (isValid) { submit(); true } else false
            }
            Key.Escape -> { onDismiss(); true }
            else -> false
        }
    }
}
