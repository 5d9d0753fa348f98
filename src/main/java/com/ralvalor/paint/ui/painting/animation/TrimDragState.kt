package com.ralvalor.paint.ui.painting.animation

/**
 * 時間軸 clip の trim ドラッグ中に必要な状態。純データで数値だけを扱う。
 */
class TrimDragState(
    val layer: Int,
    val frameTime: Int,
    val origSpan: Int,
    var currentDeltaFrames: Int = 0,
)
