/*
 * Holds a snapped left and top position and the typography guides found for them.
 */
package com.ralvalor.paint.model

data class TypographySnapResult(
    val snappedLeft: Float,
    val snappedTop: Float,
    val guides: List<TypographySnapGuide>,
)
