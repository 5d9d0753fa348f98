package com.ralvalor.paint.model

/** One sample of a finished symmetric stroke. */
data class SymStrokeSample(val x: Float, val y: Float, val pressure: Double = 1.0)
