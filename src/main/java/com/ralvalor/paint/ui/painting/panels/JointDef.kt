/*
 * Describes one joint by key, title resource, min and max values, and category.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.annotation.StringRes

internal data class JointDef(
    val key: String,
    @StringRes val titleRes: Int,
    val min: Float,
    val max: Float,
    val category: JointCategory,
)
