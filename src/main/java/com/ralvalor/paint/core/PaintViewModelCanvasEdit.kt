package com.ralvalor.paint.core

import androidx.compose.ui.geometry.Offset
import com.ralvalor.paint.model.CanvasEditAction
import com.ralvalor.paint.model.GestureAction
import com.ralvalor.paint.model.GestureTrigger

// The canvas edit menu (the quick menu): opening it, its actions, and its customized list (kept
// in prefs() as "canvasEditMenuActions", CanvasEditAction.encode's form).

/** Opens the canvas edit menu at [anchor] (screen pixels; null centres it) and reads what the clipboard can do. */
fun PaintViewModel.openCanvasEditMenu(anchor: Offset?) {
    quickMenuAnchor = anchor
    quickMenuHoverIndex = -1
    canvasEditMenuOpen = true
    refreshCanvasEditCapabilities()
}

fun PaintViewModel.closeCanvasEditMenu() {
    canvasEditMenuOpen = false
    quickMenuAnchor = null
}

/** Runs a menu entry: the clipboard commands through the engine's clipboard, the others as quick actions. */
fun PaintViewModel.executeCanvasEditAction(action: CanvasEditAction) {
    when (action) {
        CanvasEditAction.Clipboard.CUT -> editCanvasClipboard(cut = true)
        CanvasEditAction.Clipboard.COPY -> editCanvasClipboard()
        CanvasEditAction.Clipboard.PASTE -> editCanvasClipboard(paste = true)
        is CanvasEditAction.Shortcut -> executeQuickAction(action.action)
    }
}

/** The menu's entries, in order, as the customize dialog saves them. */
fun PaintViewModel.updateCanvasEditMenuActions(actions: List<CanvasEditAction>) {
    canvasEditMenuActions = actions
    prefs().edit().putString("canvasEditMenuActions", CanvasEditAction.encode(actions)).apply()
}

/**
 * A touch gesture on the canvas ([trigger], centred at [at] on screen and at [doc] in document
 * pixels) runs the action the settings map to it.
 */
fun PaintViewModel.performGestureTrigger(trigger: GestureTrigger, at: Offset, doc: Offset) {
    when (gestureConfig.getActionForTrigger(trigger)) {
        GestureAction.QUICK_MENU -> openCanvasEditMenu(at)
        GestureAction.UNDO -> undo()
        GestureAction.REDO -> redo()
        GestureAction.FULLSCREEN -> isFullscreen = !isFullscreen
        GestureAction.EYEDROPPER -> pickColorAt(doc.x, doc.y)
        GestureAction.FIT_CANVAS -> fitCanvasRequested = true
        GestureAction.CLEAR_LAYER -> clearLayer(this, currentLayerIndex)
        else -> {}
    }
}
