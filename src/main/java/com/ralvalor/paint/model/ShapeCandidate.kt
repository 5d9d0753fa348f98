package com.ralvalor.paint.model

/**
 * sides defaults to 0 and isEllipseFamily to false unless the creator sets them.
 */
data class ShapeCandidate(
    val type: ShapeSnapCandidateType,
    val polyline: List<Point2D>,
    val closed: Boolean,
    val sides: Int = 0,
    val isEllipseFamily: Boolean = false,
)
