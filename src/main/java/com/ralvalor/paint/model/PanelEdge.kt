package com.ralvalor.paint.model

import androidx.annotation.StringRes
import com.ralvalor.paint.R

/** 패널을 부착할 수 있는 화면 가장자리 (4개 모두 가능) */
enum class PanelEdge(@StringRes val labelRes: Int) {
    TOP(R.string.panel_edge_top),
    BOTTOM(R.string.panel_edge_bottom),
    LEFT(R.string.panel_edge_left),
    RIGHT(R.string.panel_edge_right);

    /**
     * Exactly one of isHorizontal and isVertical is true for each edge.
     */
    val isHorizontal: Boolean get() = this == TOP || this == BOTTOM
    val isVertical: Boolean get() = this == LEFT || this == RIGHT
}
