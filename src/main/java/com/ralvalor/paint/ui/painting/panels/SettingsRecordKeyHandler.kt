/*
 * Listens for key events and writes the string form of each event, made by keyEventToString, into
 * the shared recorded-key state.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

import com.ralvalor.paint.core.keyEventToString

internal class SettingsRecordKeyHandler(
    private val recordedKey: MutableState<String>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        val str = keyEventToString(event)
        // A blank string leaves the stored key unchanged and returns false, so the event is
        // reported as not handled.
        return if (str.isNotBlank()) {
            recordedKey.value = str
            true
        } else {
            false
        }
    }
}
