/*
 * A public entry point for shape recognition that passes all five arguments unchanged to
 * QuickShapeRecognition.fit, with every option off unless set.
 */
package com.ralvalor.paint.model

object QuickShapeFitter {
    fun fit(
        rawPoints: List<Point2D>,
        recognizeArcs: Boolean = false,
        relaxed: Boolean = false,
        recognizeQuadrilaterals: Boolean = false,
        recognizeCurves: Boolean = false
    ) = QuickShapeRecognition.fit(
        rawPoints,
        recognizeArcs,
        relaxed,
        recognizeQuadrilaterals,
        recognizeCurves
    )
}
