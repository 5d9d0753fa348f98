/*
 * Describes a gradient preset: its id, color stops, an optional name resource or string, and
 * whether it is built in.
 */
package com.ralvalor.paint.model

data class GradientPreset(
    val id: String,
    val nameRes: Int? = null,
    val nameStr: String? = null,
    val stops: List<GradientColorStop>,
    val isBuiltIn: Boolean = false,
)
