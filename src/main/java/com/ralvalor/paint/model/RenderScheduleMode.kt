package com.ralvalor.paint.model

/** How eagerly the canvas renders; [id] is the stored form. */
enum class RenderScheduleMode(val id: String) {
    PERFORMANCE("performance"),
    BALANCED("balanced"),
    POWER_SAVER("power_saver");

    companion object {
        /** Unknown ids fall back to [BALANCED]. */
        fun fromId(id: String?): RenderScheduleMode = entries.find { it.id == id } ?: BALANCED
    }
}
