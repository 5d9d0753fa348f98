/*
 * Waits 160 milliseconds in the calling coroutine, then invokes onDismiss.
 */
package com.ralvalor.paint.ui.painting.panels

import kotlinx.coroutines.delay

internal suspend fun dismissAfterDelay(onDismiss: () -> Unit) {
    delay(160)
    onDismiss()
}
