/*
 * Maps a shape type and three option flags to the edit controls to show and a hint. Snap, rotate
 * and scale depend on the type alone. Contour mode and hold-reshape both need boxHandles and
 * contour together with a QUADRILATERAL or CONTOUR shape, so the two come out equal.
 */
package com.ralvalor.paint.model

fun quickShapeEditCapabilities(
    type: QuickShapeType,
    boxHandles: Boolean = false,
    conversions: Boolean = false,
    contour: Boolean = false
): QuickShapeEditCapabilities {
    val circleEllipse = type == QuickShapeType.CIRCLE || type == QuickShapeType.ELLIPSE
    // TRIANGLE, CURVE and ARC get none of snap, rotate or scale, CIRCLE gets only scale, and LINE
    // only snap.
    val snap = type == QuickShapeType.LINE || type == QuickShapeType.RECTANGLE ||
        type == QuickShapeType.QUADRILATERAL || type == QuickShapeType.CONTOUR
    val rotate = type == QuickShapeType.RECTANGLE || type == QuickShapeType.ELLIPSE ||
        type == QuickShapeType.QUADRILATERAL || type == QuickShapeType.CONTOUR
    val scale = type == QuickShapeType.RECTANGLE || type == QuickShapeType.CIRCLE || type == QuickShapeType.ELLIPSE ||
        type == QuickShapeType.QUADRILATERAL || type == QuickShapeType.CONTOUR
    val quadContour = boxHandles && contour && (
        type == QuickShapeType.QUADRILATERAL || type == QuickShapeType.CONTOUR
    )
    // Conversions appear only when requested, and only for RECTANGLE, QUADRILATERAL or CONTOUR.
    val conversionsShown = conversions && (type == QuickShapeType.RECTANGLE ||
        type == QuickShapeType.QUADRILATERAL ||
        type == QuickShapeType.CONTOUR)
    val contourMode = quadContour
    val holdReshape = quadContour && (type == QuickShapeType.QUADRILATERAL || type == QuickShapeType.CONTOUR)
    val hint = when (type) {
        QuickShapeType.LINE -> QuickShapeEditHint.LINE
        // With box handles on, both RECTANGLE and QUADRILATERAL get the BOX hint.
        QuickShapeType.RECTANGLE -> if (boxHandles) QuickShapeEditHint.BOX else QuickShapeEditHint.GENERIC
        QuickShapeType.QUADRILATERAL -> if (boxHandles) QuickShapeEditHint.BOX else QuickShapeEditHint.QUAD
        QuickShapeType.TRIANGLE -> QuickShapeEditHint.TRIANGLE
        QuickShapeType.CIRCLE -> QuickShapeEditHint.CIRCLE
        QuickShapeType.ELLIPSE -> QuickShapeEditHint.ELLIPSE
        QuickShapeType.CONTOUR -> QuickShapeEditHint.CONTOUR
        QuickShapeType.CURVE -> QuickShapeEditHint.CURVE
        QuickShapeType.ARC -> QuickShapeEditHint.ARC
        else -> QuickShapeEditHint.GENERIC
    }
    return QuickShapeEditCapabilities(
        showConversions = conversionsShown,
        showCircleEllipse = circleEllipse,
        showSnap = snap,
        showRotate = rotate,
        showScale = scale,
        showContourMode = contourMode,
        showHoldReshape = holdReshape,
        hint = hint
    )
}
