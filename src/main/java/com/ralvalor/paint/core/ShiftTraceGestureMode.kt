package com.ralvalor.paint.core

/**
 * 两指内容手势在偏移垫纸上的解释方式：
 *  - ALIGN_FRAME：对齐垫纸；
 *  - MOVE_CANVAS：移动画布本身。
 */
enum class ShiftTraceGestureMode { ALIGN_FRAME, MOVE_CANVAS }
