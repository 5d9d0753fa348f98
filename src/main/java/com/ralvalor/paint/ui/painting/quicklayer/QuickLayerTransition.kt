/*
 * Builds the ContentTransform used when the visibility icon switches: the incoming icon fades in
 * over 120 ms while scaling up from 80% size, and the outgoing icon fades out over 80 ms.
 */
package com.ralvalor.paint.ui.painting.quicklayer

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

/**
 * 显隐图标切换时的 fade + scale 动画。
 */
private object QuickLayerTransition : Function1<AnimatedContentTransitionScope<Boolean>, ContentTransform> {
    /**
     * The scope is never read, so the same transform applies whether the flag turns on or off.
     */
    override fun invoke(
        scope: AnimatedContentTransitionScope<Boolean>,
    ): ContentTransform =
        (fadeIn(animationSpec = tween(durationMillis = 120)) +
                scaleIn(initialScale = 0.8f))
            .togetherWith(
                fadeOut(animationSpec = tween(durationMillis = 80))
            )
}
