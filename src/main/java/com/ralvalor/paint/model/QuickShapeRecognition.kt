package com.ralvalor.paint.model

/** Chooses the shape for a held stroke: arcs and curves by their own fitters, the rest by [ShapeSnapDetector]. */
object QuickShapeRecognition {
    fun fit(
        rawPoints: List<Point2D>,
        recognizeArcs: Boolean,
        relaxed: Boolean,
        recognizeQuadrilaterals: Boolean,
        recognizeCurves: Boolean,
    ): QuickShapeResult? {
        if (rawPoints.size < 3 || rawPoints.any { !ShapeSnapGeometry.isFinitePoint(it) }) return null
        val length = ShapeSnapGeometry.polylineLength(rawPoints, false)
        if (recognizeArcs) QuickShapeArc.fit(rawPoints, length, relaxed)?.let { return it }
        ShapeSnapDetector.detect(rawPoints, recognizeArcs, recognizeQuadrilaterals)?.let { return it }
        return if (recognizeCurves) QuickShapeCurve.fit(rawPoints, length, relaxed) else null
    }
}
