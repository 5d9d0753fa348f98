package com.ralvalor.paint.core

import com.ralvalor.paint.R
import com.ralvalor.paint.model.QuickAction
import com.ralvalor.paint.model.Tool

// One-tap quick actions (the floating top bar's buttons).

fun PaintViewModel.executeQuickAction(action: QuickAction) {
    when (action) {
        QuickAction.UNDO -> undo()
        QuickAction.REDO -> redo()
        QuickAction.TOGGLE_ERASER ->
            currentToolId = if (currentToolId == Tool.ERASER.id) Tool.BRUSH.id else Tool.ERASER.id
        QuickAction.PICKER -> currentToolId = Tool.PICKER.id
        QuickAction.FLIP_CANVAS -> toggleViewFlipHorizontal()
        QuickAction.SAVE -> saveProject(docName) { showActionToast(R.string.toast_project_saved) }
        QuickAction.SWAP_COLORS -> swapColors()
        QuickAction.LAYER_NEW -> addLayer()
        // Back to the tool in use before the current one (only that one is kept).
        QuickAction.LAST_TOOL -> previousToolId?.let { applyTool(it) }
        QuickAction.DESELECT -> clearSelectionAction()
    }
}

/** The action's state is on (its button shows active). */
fun PaintViewModel.isQuickActionActivated(action: QuickAction): Boolean = when (action) {
    QuickAction.TOGGLE_ERASER -> currentToolId == Tool.ERASER.id
    QuickAction.PICKER -> currentToolId == Tool.PICKER.id
    QuickAction.FLIP_CANVAS -> viewFlipX
    else -> false
}
