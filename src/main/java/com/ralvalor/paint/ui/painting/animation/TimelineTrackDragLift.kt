package com.ralvalor.paint.ui.painting.animation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

import com.ralvalor.paint.model.TimelineDragLayout

/**
 * Resets the drag lift, snaps the gap animation to the layout's target start frame,
 * then springs the lift up to 1.
 */
suspend fun timelineTrackDragLift(
    dragLift: Animatable<Float, AnimationVector1D>,
    gapAnimFrame: Animatable<Float, AnimationVector1D>,
    initLayout: TimelineDragLayout
) {
    // Snapping to 0 cancels any running release, so each lift starts flat.
    dragLift.snapTo(0f)
    // The gap jumps straight to the target frame instead of sliding in.
    gapAnimFrame.snapTo(initLayout.targetStartFrame.toFloat())
    dragLift.animateTo(
        targetValue = 1f,
        animationSpec = spring(dampingRatio = 0.65f, stiffness = 800f)
    )
}
