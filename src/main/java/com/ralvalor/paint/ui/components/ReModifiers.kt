/*
 * Modifier extensions for touch feedback. noRippleClickable is a click with no indication.
 * pressScale only reads a caller-owned InteractionSource, so it is meant to pair with a clickable
 * that uses the same source.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import com.ralvalor.paint.ui.theme.Motion

/** A click with no ripple or other indication. */
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)

/** Shrinks to [pressedScale] while [interactionSource] is pressed and springs back on release. */
fun Modifier.pressScale(interactionSource: InteractionSource, pressedScale: Float = 0.96f): Modifier = composed {
    val pressed by interactionSource.collectIsPressedAsState()
    // The target flips between pressedScale and 1f, and Motion.springSnap animates toward it, so a
    // very short tap may spring back before reaching the full pressed scale.
    val scale by animateFloatAsState(if (pressed) pressedScale else 1f, Motion.springSnap, label = "pressScale")
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}
