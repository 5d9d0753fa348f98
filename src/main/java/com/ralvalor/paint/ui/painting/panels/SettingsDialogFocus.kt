/*
 * Asks the dialog's focus requester for focus and swallows any thrown Exception, so the caller is
 * not interrupted by it.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.requestDialogFocus(dialogFocusRequester: FocusRequester) {
    try {
        dialogFocusRequester.requestFocus()
    } catch (_: Exception) {
        // Ignore focus request failures
    }
}
