package com.ralvalor.paint.ui.home.stylus

/** Completed test-canvas stroke (multi-point polyline). */
data class TestStroke(val points: List<TestStrokePoint>)
