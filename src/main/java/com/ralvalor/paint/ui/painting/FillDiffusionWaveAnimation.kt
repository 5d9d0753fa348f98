/*
 * Plays one fill diffusion wave's progress from its current value up to 1 over 480 ms, then
 * removes that wave from the shared list of waves.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun runFillDiffusionWave(
    anim: Animatable<Float, AnimationVector1D>,
    diffusionWaves: SnapshotStateList<FillDiffusionWave>,
    wave: FillDiffusionWave,
) {
    anim.animateTo(1f, tween(480, easing = FastOutSlowInEasing))
    // Removal waits until the animation finishes, so the wave stays in the list for its whole run.
    diffusionWaves.remove(wave)
}
