/*
 * Actions that a gesture can trigger, each with a stable string id used in the serialized config;
 * fromId maps any unknown id to NONE.
 */
package com.ralvalor.paint.model

enum class GestureAction(val id: String) {
    QUICK_MENU("quick_menu"),
    UNDO("undo"),
    REDO("redo"),
    FULLSCREEN("fullscreen"),
    EYEDROPPER("eyedropper"),
    FIT_CANVAS("fit_canvas"),
    CLEAR_LAYER("clear_layer"),
    NONE("none");

    companion object {
        fun fromId(id: String): GestureAction =
            GestureAction.entries.find { it.id == id } ?: NONE
    }
}
