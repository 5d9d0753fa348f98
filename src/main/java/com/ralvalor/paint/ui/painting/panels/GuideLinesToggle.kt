package com.ralvalor.paint.ui.painting.panels

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.toggleDrawingGuideLines

/** 切换绘图参考线的显示。 */
private class GuideLinesToggle(private val vm: PaintViewModel) : () -> Unit {
    /**
     * Implementing () -> Unit lets this be passed directly as a click callback.
     */
    override fun invoke() {
        vm.toggleDrawingGuideLines()
    }
}

/** The guide lines cell's click: shows or hides the drawing guide's lines. */
internal fun guideLinesClick(vm: PaintViewModel): () -> Unit = GuideLinesToggle(vm)
