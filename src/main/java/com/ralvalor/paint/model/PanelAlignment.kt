package com.ralvalor.paint.model

import androidx.annotation.StringRes
import com.ralvalor.paint.R

/**
 * 선택된 [PanelEdge] 중 패널을 배치할 위치.
 * 수평 선(Top/Bottom)에서는 좌(Start) / 중앙 / 우(End),
 * 수직 선(Left/Right)에서는 위(Start) / 중앙 / 아래(End) 를 의미.
 */
enum class PanelAlignment(@StringRes val labelRes: Int) {
    /**
     * START means left on horizontal edges and top on vertical edges.
     */
    START(R.string.panel_align_start),
    CENTER(R.string.panel_align_center),
    END(R.string.panel_align_end)
}
