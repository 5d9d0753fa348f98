package com.ralvalor.paint.model

/**
 * polygonSides defaults to 0 and pinWidth to false unless the creator sets them.
 */
data class ShapeCandidate(
    val type: ShapeSnapCandidateType,
    val normalizedPoints: List<Point2D>,
    val closed: Boolean,
    val polygonSides: Int = 0,
    val pinWidth: Boolean = false,
)
