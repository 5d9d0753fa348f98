package com.ralvalor.paint.ui.theme

import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** Shared animation specs. */
object Motion {
    /** Appearing content: a quick spring without overshoot. */
    fun <T> enterSpring(): SpringSpec<T> = spring(dampingRatio = 0.85f, stiffness = Spring.StiffnessMediumLow)

    /** Leaving content: a short accelerating tween. */
    fun <T> exitTween(durationMillis: Int = 120): TweenSpec<T> = tween(durationMillis, easing = FastOutLinearInEasing)

    /** Fast follow of a pointer or a target, with a little give. */
    val springSnap: SpringSpec<Float> = spring(dampingRatio = 0.72f, stiffness = 700f)

    /** Wobbly return to rest for jelly deformations. */
    val springJelly: SpringSpec<Float> = spring(dampingRatio = 0.4f, stiffness = 320f)

    /** Slow, overshoot-free settle, used for fading glows. */
    val springSoft: SpringSpec<Float> = spring(dampingRatio = 1f, stiffness = Spring.StiffnessLow)

    /** Bouncy pop, used for icon scale-ins. */
    val snapBouncy: SpringSpec<Float> = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = 600f)
}
