package com.ralvalor.paint.core

/**
 * 偏移垫纸描的对象：上一帧或下一帧。
 */
enum class ShiftTraceTarget { PREV, NEXT }
