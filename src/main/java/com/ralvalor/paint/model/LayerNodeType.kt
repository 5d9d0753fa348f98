package com.ralvalor.paint.model

/** 图层类型 */
object LayerNodeType {
    /**
     * The mask node codes 10..13 are LayerMaskType's 0..3 plus 10.
     */
    const val PAINT = 0 // 普通绘画图层
    const val GROUP = 1 // 图层组
    const val FILL = 2 // 填充图层
    const val ADJUSTMENT = 3 // 调整图层
    const val VECTOR = 4 // 矢量图层
    const val CLONE = 5 // 克隆图层
    const val STROKE = 6 // 描边图层

    // 遮罩类型，占 10-13 区间
    const val TRANSPARENCY_MASK = 10 // 透明度遮罩
    const val FILTER_MASK = 11 // 滤镜遮罩
    const val TRANSFORM_MASK = 12 // 变换遮罩
    /**
     * isMask tests the range up to this value, so a new mask code must fall inside it, or the
     * range end must move.
     */
    const val SELECTION_MASK = 13 // 选区遮罩

    /** 是否为遮罩类型 */
    fun isMask(nodeType: Int): Boolean = nodeType in TRANSPARENCY_MASK..SELECTION_MASK
}
