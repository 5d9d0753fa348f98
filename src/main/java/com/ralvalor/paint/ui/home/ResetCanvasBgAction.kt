/*
 * When invoked, passes the literal "DEFAULT" to updateCanvasBgColor instead of a hex value.
 */
package com.ralvalor.paint.ui.home

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateCanvasBgColor

private class ResetCanvasBgAction(private val vm: PaintViewModel) : () -> Unit {
    override fun invoke() { vm.updateCanvasBgColor("DEFAULT") }
}
