package com.ralvalor.paint.ui.painting

import androidx.compose.runtime.Composable
import com.ralvalor.paint.core.PaintViewModel

/**
 * Shown beside a dialog with a text field. It would keep the page's key shortcuts from acting on
 * typed keys; the page has no key shortcut handling in this build, so there is nothing to hold off.
 */
@Composable
fun TextInputGuard(vm: PaintViewModel) {
}
