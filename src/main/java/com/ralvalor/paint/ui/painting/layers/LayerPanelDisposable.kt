package com.ralvalor.paint.ui.painting.layers

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * 패널이 사라질 때 최신 패스스루 콜백에 false 를 넘겨 패스스루를 해제한다.
 */
class LayerPanelDisposable(
    private val latestPassThroughCb: State<((Boolean) -> Unit)>,
) : DisposableEffectResult {
    override fun dispose() {
        // The State is read when dispose runs, so the newest callback receives false rather than
        // the one captured when this was created.
        latestPassThroughCb.value(false)
    }
}
