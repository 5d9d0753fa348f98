/*
 * Turns a key press on the painting page into an editor command. Each press is written as a key
 * string and matched against the bound key of every shortcut definition. The first shortcut that
 * matches picks the work to run, which is one of these: a quick action, a tool, a brush step, a
 * viewport step, a filter card or a change to the current layer. The pan shortcut is different
 * because it sets a held flag on the model, and only the release of that same key clears the flag.
 */
package com.ralvalor.paint.ui.painting

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.SHORTCUT_DEFINITIONS
import com.ralvalor.paint.core.chooseTool
import com.ralvalor.paint.core.duplicateLayer
import com.ralvalor.paint.core.editTargetLayers
import com.ralvalor.paint.core.enterCanvasAdjustMode
import com.ralvalor.paint.core.executeQuickAction
import com.ralvalor.paint.core.keyEventToString
import com.ralvalor.paint.core.mergeDown
import com.ralvalor.paint.core.removeLayer
import com.ralvalor.paint.core.shortcutKeyFor
import com.ralvalor.paint.core.toggleLayerVisible
import com.ralvalor.paint.core.updateBrushOpacity
import com.ralvalor.paint.core.updateBrushSize
import com.ralvalor.paint.model.CanvasAdjustMode
import com.ralvalor.paint.model.CanvasViewportStep
import com.ralvalor.paint.model.QuickAction
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.ui.painting.layers.FILTER_CURVES
import com.ralvalor.paint.ui.painting.layers.FILTER_HSB

/** Shortcuts that run the quick action of the same meaning. */
private val SHORTCUT_QUICK_ACTIONS = mapOf(
    "undo" to QuickAction.UNDO, "redo" to QuickAction.REDO, "swap_colors" to QuickAction.SWAP_COLORS,
    "flip_canvas" to QuickAction.FLIP_CANVAS, "save_document" to QuickAction.SAVE, "deselect" to QuickAction.DESELECT,
    "toggle_eraser" to QuickAction.TOGGLE_ERASER, "toggle_last_tool" to QuickAction.LAST_TOOL, "layer_new" to QuickAction.LAYER_NEW,
    "picker" to QuickAction.PICKER,
)

/**
 * The painting page's keyboard shortcuts: a key press, in keyEventToString's form, runs the
 * shortcut bound to it (shortcutKeyFor); the pan key pans while it is held. [step] zooms or turns
 * the view, [showColorPanel] shows the colour panel. True when a shortcut took the key.
 */
internal fun runShortcutKey(vm: PaintViewModel, event: KeyEvent, step: (CanvasViewportStep) -> Unit, showColorPanel: () -> Unit): Boolean {
    // While a shortcut is being recorded, no key is taken, so the press goes on unhandled.
    if (vm.shortcutRecordingActive) return false
    if (event.type == KeyEventType.KeyUp) {
        // The pan key's release (whatever modifiers are held then) ends the pan.
        val name = keyEventToString(KeyEvent(AndroidKeyEvent(AndroidKeyEvent.ACTION_DOWN, event.key.nativeKeyCode)))
        // A release is taken only while a pan is held and the key matches. This also covers the
        // case where no pan key is bound: the null binding never equals the name, so the method
        // returns false.
        if (!vm.spacePanHeld || name != vm.shortcutKeyFor("pan_canvas")?.substringAfterLast('+')) return false
        vm.spacePanHeld = false
        return true
    }
    // A press that keyEventToString turns into an empty string returns false right away.
    val key = keyEventToString(event).ifEmpty { return false }
    // If two definitions are bound to the same key, the one that comes first in
    // SHORTCUT_DEFINITIONS wins.
    val id = SHORTCUT_DEFINITIONS.find { vm.shortcutKeyFor(it.id) == key }?.id ?: return false
    val action = SHORTCUT_QUICK_ACTIONS[id]
    val tool = Tool.fromId(id)
    // The current layer index is read once, before the branch runs, and the layer commands below
    // all use it.
    val layer = vm.currentLayerIndex
    // Branches are tried in order, so a quick action mapped to the id goes before a tool with that
    // id. Any id that has no branch falls to else and returns false.
    when {
        action != null -> vm.executeQuickAction(action)
        tool != null -> vm.chooseTool(tool)
        // Size changes by a factor of 1.1 in both directions, so one step up and one step down
        // cancel out. For example, 20 goes to 22, and 22 goes back to 20.
        id == "brush_size_inc" -> vm.updateBrushSize(vm.brushSize * 1.1)
        id == "brush_size_dec" -> vm.updateBrushSize(vm.brushSize / 1.1)
        // Opacity moves by 0.1 in additive steps. For example, 0.5 goes to 0.6.
        id == "brush_opacity_inc" -> vm.updateBrushOpacity(vm.brushOpacity + 0.1)
        id == "brush_opacity_dec" -> vm.updateBrushOpacity(vm.brushOpacity - 0.1)
        id == "color" -> showColorPanel()
        id == "zoom_in" -> step(CanvasViewportStep.ZOOM_IN)
        id == "zoom_out" -> step(CanvasViewportStep.ZOOM_OUT)
        id == "rotate_canvas" -> step(CanvasViewportStep.ROTATE_CW)
        // The flag set here stays on until the KeyUp branch above clears it.
        id == "pan_canvas" -> vm.spacePanHeld = true
        id == "crop" -> vm.enterCanvasAdjustMode(CanvasAdjustMode.CROP_EXPAND)
        id == "filter_hsv" || id == "filter_curves" -> {
            vm.filterCardFilterId = if (id == "filter_hsv") FILTER_HSB else FILTER_CURVES
            // The filter opens on the layers that editTargetLayers returns at the moment the key
            // is pressed.
            vm.filterTargetIndices = vm.editTargetLayers()
        }
        id == "layer_delete" -> removeLayer(vm, layer)
        id == "layer_duplicate" -> vm.duplicateLayer(layer)
        id == "layer_merge_down" -> mergeDown(vm, layer)
        id == "layer_toggle_vis" -> vm.toggleLayerVisible(layer)
        else -> return false
    }
    // Every branch that ran takes the key.
    return true
}
