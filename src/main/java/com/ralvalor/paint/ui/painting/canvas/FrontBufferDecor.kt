package com.ralvalor.paint.ui.painting.canvas

import android.graphics.Picture

import com.ralvalor.paint.model.CanvasPose

/**
 * 前缓冲装饰的录制结果，由 [FrontBufferDecorRecorder.record] 产出。
 *
 * @property under 像素网格录制；可能为空。
 * @property over  选区蚂蚁线 + 绘图参考线录制；可能为空。
 * @property pose 录制时刻的姿态。
 */
internal class FrontBufferDecor(
    val under: Picture?,
    val over: Picture?,
    val pose: CanvasPose,
) {
    /** 两层皆空 → 无可画内容。 */
    val isEmpty: Boolean get() = under == null && over == null
}
