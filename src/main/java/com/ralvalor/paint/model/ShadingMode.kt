/*
 * Shading modes keyed by a string id; fromId falls back to CEL for unknown ids.
 */
package com.ralvalor.paint.model

enum class ShadingMode(val id: String) {
    CEL("cel"),
    SMOOTH("smooth");

    companion object {
        fun fromId(id: String) = entries.find { it.id == id } ?: CEL
    }
}
