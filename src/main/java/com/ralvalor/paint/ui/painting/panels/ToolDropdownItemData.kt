package com.ralvalor.paint.ui.painting.panels

import androidx.annotation.DrawableRes

/** One row of a tool's dropdown: the [value] it selects, its icon and its label. */
data class ToolDropdownItemData<T>(
    val value: T,
    @DrawableRes val iconRes: Int,
    val label: String,
)
