/*
 * Pairs each one-tap action with a drawable icon and a title string resource. DEFAULT_ACTIONS
 * names a five-entry subset in its own order.
 */
package com.ralvalor.paint.model

import com.ralvalor.paint.R

/** One-tap actions for the quick action window and the floating top bar. */
enum class QuickAction(val iconRes: Int, val titleRes: Int) {
    UNDO(R.drawable.ic_undo, R.string.shortcut_def_undo),
    REDO(R.drawable.ic_redo, R.string.shortcut_def_redo),
    TOGGLE_ERASER(R.drawable.ic_eraser, R.string.shortcut_def_toggle_eraser),
    LAST_TOOL(R.drawable.ic_last_tool, R.string.shortcut_def_toggle_last_tool),
    PICKER(R.drawable.ic_picker, R.string.shortcut_def_picker),
    SWAP_COLORS(R.drawable.ic_swap_colors, R.string.shortcut_def_swap_colors),
    FLIP_CANVAS(R.drawable.ic_flip_h, R.string.shortcut_def_flip_canvas),
    DESELECT(R.drawable.ic_select, R.string.shortcut_def_deselect),
    LAYER_NEW(R.drawable.ic_plus, R.string.shortcut_def_layer_new),
    SAVE(R.drawable.ic_save, R.string.shortcut_def_save_document);

    companion object {
        /**
         * LAST_TOOL, FLIP_CANVAS, DESELECT, LAYER_NEW and SAVE are left out of the default set.
         */
        val DEFAULT_ACTIONS: List<QuickAction> = listOf(UNDO, REDO, TOGGLE_ERASER, PICKER, SWAP_COLORS)
    }
}
