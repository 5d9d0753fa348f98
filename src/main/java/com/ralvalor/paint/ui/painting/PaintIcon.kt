/*
 * Draws a drawable resource as a Material icon at a set size, with the caller's modifier kept
 * ahead of the size.
 */
package com.ralvalor.paint.ui.painting

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A drawable icon at [size]; an unspecified [tint] keeps the drawable's own colours. */
@Composable
fun PaintIcon(
    @DrawableRes iconRes: Int,
    tint: Color,
    size: Dp = 24.dp,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
) {
    // The size is appended to the caller's modifier, so a size set there earlier is overridden by
    // this one.
    Icon(painterResource(iconRes), contentDescription, modifier.size(size), tint = tint)
}
