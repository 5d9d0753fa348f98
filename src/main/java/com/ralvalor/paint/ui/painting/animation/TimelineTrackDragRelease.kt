/*
 * Suspends until dragLift settles at zero; a later animateTo or snapTo on it cancels this call.
 */
package com.ralvalor.paint.ui.painting.animation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Springs the drag lift back to zero. */
suspend fun timelineTrackDragRelease(dragLift: Animatable<Float, AnimationVector1D>) {
    // Damped more than the 0.65 lift-up spring, so it barely overshoots.
    dragLift.animateTo(
        targetValue = 0f,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 600f)
    )
}
