/*
 * Immutable viewport state that CanvasViewportStep.apply computes and returns.
 */
package com.ralvalor.paint.model

data class CanvasViewportTransform(
    val zoom: Float,
    val rotation: Float,
    val panX: Float,
    val panY: Float
)
