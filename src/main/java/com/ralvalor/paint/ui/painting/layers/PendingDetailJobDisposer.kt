/*
 * Cancels whatever job the shared state holds when its disposable effect is disposed; a null state
 * does nothing.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

private class PendingDetailJobDisposer(
    private val pendingDetailJobState: MutableState<Job?>,
) : DisposableEffectResult {

    override fun dispose() {
        pendingDetailJobState.value?.cancel()
    }
}
