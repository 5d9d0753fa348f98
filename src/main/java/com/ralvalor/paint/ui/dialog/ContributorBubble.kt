/*
 * Pairs a contributor with a size and per-axis float phase, amplitude and speed values.
 */
package com.ralvalor.paint.ui.dialog

data class ContributorBubble(
    val contributor: GitHubContributor,
    val size: Float,
    val floatPhase: Float,
    val floatAmpX: Float,
    val floatAmpY: Float,
    val floatSpeedX: Float,
    val floatSpeedY: Float
)
