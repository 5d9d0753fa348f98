package com.ralvalor.paint.model

/** A guide line a text box snapped to: [vertical] line at x = [position], else horizontal at y. */
data class TypographySnapGuide(val type: SnapGuideType, val vertical: Boolean, val position: Float)
