package com.ralvalor.paint.ui.painting.brush

/** What the brush panel shows besides its preset list: a preset's detail page. */
sealed interface BrushView {
    data class Detail(val index: Int) : BrushView
}
