package com.ralvalor.paint.model

/** A sample expanded into a symmetric group, carrying the per-variant tilt/rotation to use. */
data class SymmetricSample(val point: Point2D, val tiltX: Float, val tiltY: Float, val rotation: Float)
