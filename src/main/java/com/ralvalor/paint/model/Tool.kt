/*
 * Lists the canvas tools, each with a stable string key and the group it is filed under. fromId
 * maps a stored key back to its tool.
 */
package com.ralvalor.paint.model

/** Canvas tools; [id] is the stable key stored in settings and used by the view model. */
enum class Tool(val id: String, val group: ToolGroup) {
    /**
     * Changing any id string stops previously stored keys from resolving through fromId.
     */
    BRUSH("brush", ToolGroup.BRUSH),
    ERASER("eraser", ToolGroup.BRUSH),
    SMUDGE("smudge", ToolGroup.BRUSH),
    LIQUIFY("liquify", ToolGroup.EDIT),
    PICKER("picker", ToolGroup.EDIT),
    ENCLOSE_FILL("enclose_fill", ToolGroup.EDIT),
    TRANSFORM("transform", ToolGroup.EDIT),
    SELECT_RECT("select_rect", ToolGroup.SELECT),
    SELECT_ELLIPSE("select_ellipse", ToolGroup.SELECT),
    SELECT_POLYGON("select_polygon", ToolGroup.SELECT),
    LASSO("lasso", ToolGroup.SELECT),
    MAGICWAND("magicwand", ToolGroup.SELECT),
    SELECT_SIMILAR("select_similar", ToolGroup.SELECT),
    DRAWING_GUIDE("drawing_guide", ToolGroup.ASSIST),
    SYMMETRY("symmetry", ToolGroup.ASSIST),
    PERSPECTIVE("perspective", ToolGroup.ASSIST),
    REFERENCE("reference", ToolGroup.ASSIST),
    SHORTCUT("shortcut", ToolGroup.ASSIST),
    QUICK_BRUSH("quick_brush", ToolGroup.ASSIST),
    QUICK_COLOR("quick_color", ToolGroup.ASSIST),
    QUICK_OKLCH("quick_oklch", ToolGroup.ASSIST),
    QUICK_LAYER("quick_layer", ToolGroup.ASSIST);

    companion object {
        /**
         * The match is exact and case-sensitive. A null or unknown key yields null, not a default
         * entry, so callers must handle the missing tool themselves.
         */
        fun fromId(id: String?): Tool? = entries.find { it.id == id }
    }
}
