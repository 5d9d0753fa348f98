package com.ralvalor.paint.model

/**
 * 单次画布姿态的快照，用于渲染和命中测试。
 */
data class CanvasPose(
    val centerX: Float,
    val centerY: Float,
    val scale: Float,
    val rotation: Float,
    val signX: Float,
    val signY: Float,
    val halfW: Float,
    val halfH: Float,
    val bmpW: Int,
    val bmpH: Int,
)
