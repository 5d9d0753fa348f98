/*
 * Each begin call increments a shared counter and returns it, and a token stays active only until
 * the next begin or invalidateAll.
 */
package com.ralvalor.paint.model

/**
 * 写入者令牌：任一起手写入都会推进 token，晚完成的任务经 [isActive] 判定为失效后应跳过 restore。
 */
class CanvasTransformWriterGuard {
    private var token = 0

    val current: Int
        get() = token

    fun begin(): Int = ++token

    fun invalidateAll(): Int = begin()

    /**
     * Zero is rejected, so the counter's initial value never counts as active.
     */
    fun isActive(writerToken: Int): Boolean =
        writerToken != 0 && writerToken == token
}
