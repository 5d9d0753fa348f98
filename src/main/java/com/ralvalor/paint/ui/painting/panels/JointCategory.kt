/*
 * Lists the body-part categories used to group joints, each paired with a string resource for its
 * displayed title, with ALL first.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.annotation.StringRes
import com.ralvalor.paint.R

internal enum class JointCategory(@StringRes val titleRes: Int) {
    ALL(R.string.layer_3d_part_all),
    HEAD(R.string.layer_3d_part_head),
    TORSO(R.string.layer_3d_part_body),
    FRONT_LEGS(R.string.layer_3d_part_front_legs),
    HIND_LEGS(R.string.layer_3d_part_hind_legs),
    ARMS(R.string.layer_3d_part_arms),
    LEGS(R.string.layer_3d_part_legs),
    TAIL(R.string.layer_3d_part_tail),
}
