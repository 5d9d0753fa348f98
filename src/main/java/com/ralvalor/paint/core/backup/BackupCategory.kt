/*
 * Lists the backup sections, each tied to a fixed string id, and maps an id back to its section.
 */
package com.ralvalor.paint.core.backup

enum class BackupCategory(val id: String) {
    PROJECTS("projects"),
    AUTOSAVE("autosave"),
    BRUSHES("brushes"),
    PALETTES("palettes"),
    SETTINGS_LAYOUT("settings_layout"),
    SHORTCUTS_STYLUS("shortcuts_stylus"),
    REFERENCES_FONTS("references_fonts");

    companion object {
        /**
         * Matches ids exactly and case-sensitively; returns null when no section has that id.
         */
        fun fromIdOrNull(id: String): BackupCategory? = entries.firstOrNull { it.id == id }
    }
}
