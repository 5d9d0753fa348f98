/*
 * Wraps a background-colour change as a no-argument action that passes the stored hex string to
 * the view model when invoked.
 */
package com.ralvalor.paint.ui.home

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateCanvasBgColor

private class CanvasBgAction(
    private val vm: PaintViewModel,
    private val hex: String,
) : () -> Unit {
    override fun invoke() { vm.updateCanvasBgColor(hex) }
}
