/*
 * Lists the gradient shapes, each with a numeric id and a string resource label for display.
 */
package com.ralvalor.paint.model

import androidx.annotation.StringRes
import com.ralvalor.paint.R

enum class GradientType(
    val id: Int,
    @param:StringRes val labelRes: Int,
) {
    LINEAR(0, R.string.gradient_type_linear),
    RADIAL(1, R.string.gradient_type_radial),
    CONICAL(2, R.string.gradient_type_angle),
    SYMMETRIC(3, R.string.gradient_type_symmetric),
    DIAMOND(4, R.string.gradient_type_diamond);

    companion object {
        /**
         * Unknown ids fall back to LINEAR, so fromId(9) returns LINEAR rather than throwing.
         */
        fun fromId(id: Int): GradientType = entries.firstOrNull { it.id == id } ?: LINEAR
    }
}
