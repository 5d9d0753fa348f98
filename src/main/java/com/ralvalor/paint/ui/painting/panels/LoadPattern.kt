package com.ralvalor.paint.ui.painting.panels

import com.ralvalor.paint.core.FillPattern

/** Runs [block] to read a [FillPattern] and returns its result. */
internal fun loadPattern(block: () -> FillPattern): FillPattern = block()
