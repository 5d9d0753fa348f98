package com.ralvalor.paint.model

/** 遮罩子类型 */
object LayerMaskType {
    /**
     * These codes match the LayerNodeType mask codes in the same order, offset by 10.
     */
    const val TRANSPARENCY = 0 // 透明度遮罩
    const val FILTER = 1 // 滤镜遮罩
    const val TRANSFORM = 2 // 变换遮罩
    const val SELECTION = 3 // 选区遮罩
}
