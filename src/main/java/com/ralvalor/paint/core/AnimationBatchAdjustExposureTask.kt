/*
 * Returns a deferred no-argument task over a frame range and per-frame buffers; invoking it runs
 * an empty body.
 */
package com.ralvalor.paint.core

internal fun animationBatchAdjustExposureTask(
    start: Int, end: Int, model: PaintViewModel, conclusionStart: Int,
    framePixelsArr: List<IntArray>, maskPixelsArr: List<ByteArray?>, opaquePixelsArr: List<IntArray?>
): () -> Unit = {
}
