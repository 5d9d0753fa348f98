/*
 * Waits 200 milliseconds in the calling coroutine, then invokes onClick.
 */
package com.ralvalor.paint.ui.painting.layers

import kotlinx.coroutines.delay

private suspend fun delayedClick(onClick: () -> Unit) {
    delay(200)
    onClick()
}
