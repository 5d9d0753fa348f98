/*
 * Holds which edit controls quickShapeEditCapabilities decided to display, plus the hint.
 */
package com.ralvalor.paint.model

data class QuickShapeEditCapabilities(
    val showConversions: Boolean,
    val showCircleEllipse: Boolean,
    val showSnap: Boolean,
    val showRotate: Boolean,
    val showScale: Boolean,
    val showContourMode: Boolean,
    val showHoldReshape: Boolean,
    val hint: QuickShapeEditHint
) {
    /**
     * True when rotate, scale or both are shown.
     */
    val showRotateScale: Boolean get() = showRotate || showScale
}
