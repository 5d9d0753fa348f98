/*
 * Bundles a QuickShapeResult with its Float score and ShapeSnapCandidateType.
 */
package com.ralvalor.paint.model

data class ShapeSnapMatch(
    val result: QuickShapeResult,
    val score: Float,
    val candidateType: ShapeSnapCandidateType,
)
