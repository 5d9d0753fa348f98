package com.ralvalor.paint.ui.painting.brush

// Default per-item lambda of the tip grid: every item maps to null.
object BrushTipPickerDefaultKey : Function1 <BrushTipItem, Any?> {
    /**
     * Every tip yields null, so all items share one value.
     */
    override fun invoke(item: BrushTipItem): Any? = null
}
