package com.ralvalor.paint.model

/** Recognition verdict. [points] are vector vertices. */
data class QuickShapeResult(
    val type: QuickShapeType,
    val points: List<Point2D>,
    val center: Point2D = Point2D(0f, 0f),
    val radiusX: Float = 0f,
    val radiusY: Float = 0f,
    val rotationRad: Float = 0f,
    val arcStartRad: Float = 0f,
    val arcSweepRad: Float = 0f,
    val contourCurved: Boolean = false,
)
