package com.ralvalor.paint.model

/**
 * How many steps the cel-shaded lighting quantises to.
 */
enum class CelSteps(val count: Int) {
    ONE_STEP(1),
    TWO_STEP(2);

    companion object {
        /**
         * Any count with no matching entry, such as 0 or 3, falls back to ONE_STEP.
         */
        fun fromCount(count: Int): CelSteps = entries.firstOrNull { it.count == count } ?: ONE_STEP
    }
}
