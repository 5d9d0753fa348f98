package com.ralvalor.paint.ui.home.stylus

/** Sample on the test canvas; [pressure] is the raw pointer pressure, or 0.5 when none is reported. */
data class TestStrokePoint(val x: Float, val y: Float, val pressure: Float)
