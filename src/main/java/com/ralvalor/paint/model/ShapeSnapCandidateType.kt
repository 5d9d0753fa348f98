package com.ralvalor.paint.model

/** Families of candidate shapes the snap detector compares a stroke against. */
enum class ShapeSnapCandidateType { LINE, RECTANGLE, ELLIPSE, POLYGON, QUAD, ARC }
