package com.ralvalor.paint.ui.components

import androidx.compose.ui.unit.dp

/** Shared geometric tokens. */
object Dimens {
    /** The minimum comfortable touch target. */
    val touch = 44.dp
    val radius = 12.dp
    val radiusSm = 9.dp
    /**
     * Both icon sizes fit inside the 44dp touch target.
     */
    val icon = 20.dp
    val iconLg = 24.dp
    val barHeight = 56.dp
}
