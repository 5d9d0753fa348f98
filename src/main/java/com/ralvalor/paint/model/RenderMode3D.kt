package com.ralvalor.paint.model

/** How a 3D layer is drawn; [id] is the stored form. */
enum class RenderMode3D(val id: String) {
    CLAY("clay"),
    SHADING("shading"),
    WIREFRAME("wireframe");

    companion object {
        /** Unknown ids fall back to [CLAY]. */
        fun fromId(id: String): RenderMode3D = entries.find { it.id.equals(id, ignoreCase = true) } ?: CLAY
    }
}
