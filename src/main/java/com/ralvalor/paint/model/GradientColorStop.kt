/*
 * One gradient stop, pairing a position with an ARGB color.
 */
package com.ralvalor.paint.model

data class GradientColorStop(val position: Float, val colorArgb: Int)
