package com.ralvalor.paint.ui.painting.brush

/** One brush texture pattern of the pattern grid: its file name (the key and the selection) and its shown name. */
data class PatternItem(val filename: String, val name: String)
