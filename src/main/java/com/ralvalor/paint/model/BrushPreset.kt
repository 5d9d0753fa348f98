/*
 * Immutable named brush size, compared by value as a data class.
 */
package com.ralvalor.paint.model

data class BrushPreset(val name: String, val size: Double)
