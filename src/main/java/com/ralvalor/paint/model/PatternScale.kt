package com.ralvalor.paint.model

import kotlin.math.roundToInt

/** Size of a fill pattern drawn at [percent] of its own size. */
object PatternScale {
    /** At least one pixel each way; 100 keeps the size. */
    fun size(width: Int, height: Int, percent: Float): Pair<Int, Int> {
        val f = percent / 100f
        return (width * f).roundToInt().coerceAtLeast(1) to (height * f).roundToInt().coerceAtLeast(1)
    }
}
