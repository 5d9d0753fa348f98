/*
 * When the owning effect is disposed, this turns off shortcut recording on the shared view model.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.runtime.DisposableEffectResult

import com.ralvalor.paint.core.PaintViewModel

class SettingsDisposeHandler(
    private val vm: PaintViewModel,
) : DisposableEffectResult {

    override fun dispose() {
        vm.shortcutRecordingActive = false
    }
}
