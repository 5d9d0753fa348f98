/*
 * Enumerates enclose-fill region modes, each pairing a lookup id with a distinct methodValue that
 * does not follow id order.
 */
package com.ralvalor.paint.model

enum class EncloseFillRegionMode(
    val id: Int,
    val methodValue: Int,
) {
    ALL(id = 0, methodValue = 0),
    TRANSPARENT(id = 1, methodValue = 2),
    SPECIFIC_COLOR(id = 2, methodValue = 1),
    EXCEPT_SPECIFIC_COLOR(id = 3, methodValue = 4);

    companion object {
        fun fromId(id: Int): EncloseFillRegionMode {
            // An unknown id, such as 7, falls back to ALL instead of throwing.
            return EncloseFillRegionMode.entries.firstOrNull { it.id == id } ?: ALL
        }
    }
}
