/*
 * Lists the gradient repeat modes, each with a numeric id and a label string resource.
 */
package com.ralvalor.paint.model

import androidx.annotation.StringRes
import com.ralvalor.paint.R

enum class GradientRepeat(
    val id: Int,
    @param:StringRes val labelRes: Int,
) {
    NONE(0, R.string.gradient_repeat_none),
    LOOP(1, R.string.gradient_repeat_loop),
    MIRROR(2, R.string.gradient_repeat_mirror);

    companion object {
        /**
         * Searches entries by id, and any id without a match, such as 5 or -1, yields NONE instead
         * of failing.
         */
        fun fromId(id: Int): GradientRepeat = entries.firstOrNull { it.id == id } ?: NONE
    }
}
