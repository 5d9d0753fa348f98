package com.ralvalor.paint.model

/**
 * 套索工具子模式。
 *  - [FREEHAND] 自由绘制
 *  - [POLYLINE] 直线段
 *  - [HYBRID] 混合
 */
object LassoSubMode {
    /**
     * These are plain Int codes. Only 0, 1 and 2 are defined, and nothing rejects other values.
     */
    const val FREEHAND = 0
    const val POLYLINE = 1
    const val HYBRID = 2
}
