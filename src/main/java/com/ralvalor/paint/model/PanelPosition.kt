package com.ralvalor.paint.model

/**
 * 패널의 위치 — 가장자리 + 정렬.
 * 사용자는 4개의 변(Top/Bottom/Left/Right) 중 하나를 선택하고,
 * 그 변 위에서 Start/Center/End 로 한 번 더 위치를 지정한다.
 */
data class PanelPosition(
    val edge: PanelEdge,
    val alignment: PanelAlignment = PanelAlignment.CENTER
)
