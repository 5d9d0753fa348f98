/*
 * Lists the edit hints chosen per shape type.
 */
package com.ralvalor.paint.model

enum class QuickShapeEditHint {
    GENERIC,
    BOX,
    QUAD,
    CONTOUR,
    CURVE,
    ARC,
    LINE,
    TRIANGLE,
    CIRCLE,
    ELLIPSE
}
