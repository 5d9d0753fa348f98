/*
 * Records and resolves the painting page's keyboard shortcuts and touch gestures. shortcutBindings
 * holds only overrides of the SHORTCUT_DEFINITIONS defaults. shortcutKeyFor resolves an id through
 * its override first and its default second, and updateShortcut keeps the map in that form while
 * clearing any other shortcut that held the same key. keyEventToString writes a key press in the
 * same text the defaults use, so bindings are matched by plain string equality. Every change is
 * written to prefs() at once with apply().
 */
package com.ralvalor.paint.core

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.ralvalor.paint.R
import com.ralvalor.paint.model.GestureAction
import com.ralvalor.paint.model.GestureConfig
import com.ralvalor.paint.model.GestureTrigger
import org.json.JSONObject

// Keyboard shortcuts and touch gestures of the painting page, as the settings tab records them.
// Bindings that differ from the defaults are kept in prefs() as "shortcut_bindings" (a JSON object
// of shortcut id to key, "" for none); the gestures as "gestureConfig" (GestureConfig.serialize).

/**
 * Every shortcut the settings tab lists, by category; ids of tools are the tools' ids. Only
 * shortcuts the painting page can run are listed (ui/painting/PaintingShortcuts.kt).
 */
val SHORTCUT_DEFINITIONS: List<ShortcutDefinition> = listOf(
    ShortcutDefinition("undo", ShortcutCategory.PAINTING, "Undo", "Ctrl+Z", R.string.shortcut_def_undo),
    ShortcutDefinition("redo", ShortcutCategory.PAINTING, "Redo", "Ctrl+Shift+Z", R.string.shortcut_def_redo),
    ShortcutDefinition("brush_size_inc", ShortcutCategory.PAINTING, "Increase brush size", "]", R.string.shortcut_def_brush_size_inc),
    ShortcutDefinition("brush_size_dec", ShortcutCategory.PAINTING, "Decrease brush size", "[", R.string.shortcut_def_brush_size_dec),
    ShortcutDefinition("brush_opacity_inc", ShortcutCategory.PAINTING, "Increase brush opacity", "", R.string.shortcut_def_brush_opacity_inc),
    ShortcutDefinition("brush_opacity_dec", ShortcutCategory.PAINTING, "Decrease brush opacity", "", R.string.shortcut_def_brush_opacity_dec),
    ShortcutDefinition("swap_colors", ShortcutCategory.PAINTING, "Swap colors", "X", R.string.shortcut_def_swap_colors),
    ShortcutDefinition("color", ShortcutCategory.PAINTING, "Color panel", "C", R.string.shortcut_def_color),
    ShortcutDefinition("zoom_in", ShortcutCategory.PAINTING, "Zoom in", "Ctrl+=", R.string.shortcut_def_zoom_in),
    ShortcutDefinition("zoom_out", ShortcutCategory.PAINTING, "Zoom out", "Ctrl+-", R.string.shortcut_def_zoom_out),
    ShortcutDefinition("rotate_canvas", ShortcutCategory.PAINTING, "Rotate canvas", "R", R.string.shortcut_def_rotate_canvas),
    ShortcutDefinition("flip_canvas", ShortcutCategory.PAINTING, "Flip canvas", "H", R.string.shortcut_def_flip_canvas),
    ShortcutDefinition("pan_canvas", ShortcutCategory.PAINTING, "Pan canvas", "Space", R.string.shortcut_def_pan_canvas),
    ShortcutDefinition("save_document", ShortcutCategory.PAINTING, "Save project", "Ctrl+S", R.string.shortcut_def_save_document),
    ShortcutDefinition("brush", ShortcutCategory.TOOLS, "Brush", "B", R.string.shortcut_def_brush),
    ShortcutDefinition("eraser", ShortcutCategory.TOOLS, "Eraser", "E", R.string.shortcut_def_eraser),
    ShortcutDefinition("smudge", ShortcutCategory.TOOLS, "Smudge", "S", R.string.shortcut_def_smudge),
    ShortcutDefinition("picker", ShortcutCategory.TOOLS, "Eyedropper", "I", R.string.shortcut_def_picker),
    ShortcutDefinition("lasso", ShortcutCategory.TOOLS, "Lasso", "L", R.string.shortcut_def_lasso),
    ShortcutDefinition("magicwand", ShortcutCategory.TOOLS, "Magic wand", "W", R.string.shortcut_def_magicwand),
    ShortcutDefinition("select_rect", ShortcutCategory.TOOLS, "Rectangle selection", "M", R.string.shortcut_def_select_rect),
    ShortcutDefinition("transform", ShortcutCategory.TOOLS, "Transform", "T", R.string.shortcut_def_transform),
    ShortcutDefinition("crop", ShortcutCategory.TOOLS, "Crop", "", R.string.shortcut_def_crop),
    ShortcutDefinition("deselect", ShortcutCategory.TOOLS, "Deselect", "Ctrl+D", R.string.shortcut_def_deselect),
    ShortcutDefinition("toggle_eraser", ShortcutCategory.TOOLS, "Toggle eraser", "", R.string.shortcut_def_toggle_eraser),
    ShortcutDefinition("toggle_last_tool", ShortcutCategory.TOOLS, "Switch to last tool", "", R.string.shortcut_def_toggle_last_tool),
    ShortcutDefinition("filter_hsv", ShortcutCategory.FILTERS, "Hue / saturation", "Ctrl+U", R.string.shortcut_def_filter_hsv),
    ShortcutDefinition("filter_curves", ShortcutCategory.FILTERS, "Curves", "Ctrl+M", R.string.shortcut_def_filter_curves),
    ShortcutDefinition("layer_new", ShortcutCategory.LAYERS, "New layer", "Ctrl+Shift+N", R.string.shortcut_def_layer_new),
    ShortcutDefinition("layer_delete", ShortcutCategory.LAYERS, "Delete layer", "Delete", R.string.shortcut_def_layer_delete),
    ShortcutDefinition("layer_duplicate", ShortcutCategory.LAYERS, "Duplicate layer", "Ctrl+J", R.string.shortcut_def_layer_duplicate),
    ShortcutDefinition("layer_merge_down", ShortcutCategory.LAYERS, "Merge down", "Ctrl+E", R.string.shortcut_def_layer_merge_down),
    ShortcutDefinition("layer_toggle_vis", ShortcutCategory.LAYERS, "Show or hide layer", "", R.string.shortcut_def_layer_toggle_vis),
)

/** Reads the stored shortcut bindings back into the view model. */
fun PaintViewModel.loadShortcuts() {
    // A missing or unparsable entry gives an empty object, so every shortcut falls back to its
    // default; stored ids are taken as they are, without checking them against
    // SHORTCUT_DEFINITIONS.
    val o = runCatching { JSONObject(prefs().getString("shortcut_bindings", "{}") ?: "{}") }.getOrNull() ?: JSONObject()
    shortcutBindings = o.keys().asSequence().associateWith { o.getString(it) }
}

/** The key bound to shortcut [id] now ("" for none), or null when no shortcut has that id. */
fun PaintViewModel.shortcutKeyFor(id: String): String? =
    shortcutBindings[id] ?: SHORTCUT_DEFINITIONS.find { it.id == id }?.defaultKey

/**
 * Binds [key] to shortcut [id] ("" unbinds it). Another shortcut that had the same key loses it;
 * returns true when one did.
 */
fun PaintViewModel.updateShortcut(id: String, key: String): Boolean {
    // The bindings are edited on a copy, and the field is assigned once, after displacement and
    // pruning.
    val map = shortcutBindings.toMutableMap()
    var displaced = false
    // An empty key unbinds without displacing anything.
    if (key.isNotEmpty()) {
        for (def in SHORTCUT_DEFINITIONS) {
            // Compares effective keys, so defaults count too: binding "brush" to "E" sets "eraser"
            // to "", an explicit empty override that stops its default E from coming back.
            if (def.id != id && shortcutKeyFor(def.id) == key) { map[def.id] = ""; displaced = true }
        }
    }
    map[id] = key
    // Drops entries equal to their default, so the map keeps only overrides: the "" for eraser
    // stays because its default is E, but an unbound "crop" is dropped because its default is
    // already "".
    shortcutBindings = map.filter { (k, v) -> SHORTCUT_DEFINITIONS.find { it.id == k }?.defaultKey != v }
    // JSONObject's map constructor writes each override as a string member, the form loadShortcuts
    // reads back.
    prefs().edit().putString("shortcut_bindings", JSONObject(shortcutBindings).toString()).apply()
    return displaced
}

/** Every shortcut back to its default key. */
fun PaintViewModel.resetShortcuts() {
    // Writes an empty object instead of removing the key; loadShortcuts reads either one as no
    // overrides.
    shortcutBindings = emptyMap()
    prefs().edit().putString("shortcut_bindings", "{}").apply()
}

/** Maps gesture [action] to [trigger] and stores it; returns the action that lost the trigger, if any. */
fun PaintViewModel.updateGestureMapping(action: GestureAction, trigger: GestureTrigger): GestureAction? {
    // withMapping yields the new config and the displaced action; the field is replaced before the
    // config is stored.
    val (config, displaced) = gestureConfig.withMapping(action, trigger)
    gestureConfig = config
    prefs().edit().putString("gestureConfig", config.serialize()).apply()
    return displaced
}

internal fun readGestureConfig(s: String?): GestureConfig = GestureConfig.deserialize(s)

/**
 * A press of any of these alone records nothing, so capturing a combination waits for its main
 * key.
 */
private val MODIFIER_KEYS = setOf(
    AndroidKeyEvent.KEYCODE_CTRL_LEFT, AndroidKeyEvent.KEYCODE_CTRL_RIGHT, AndroidKeyEvent.KEYCODE_SHIFT_LEFT,
    AndroidKeyEvent.KEYCODE_SHIFT_RIGHT, AndroidKeyEvent.KEYCODE_ALT_LEFT, AndroidKeyEvent.KEYCODE_ALT_RIGHT,
    AndroidKeyEvent.KEYCODE_META_LEFT, AndroidKeyEvent.KEYCODE_META_RIGHT, AndroidKeyEvent.KEYCODE_FUNCTION,
)

/**
 * Keys whose keyCodeToString names would not match the defaults' text: LEFT_BRACKET would give
 * "Left Bracket", while the default for brush_size_dec is "[".
 */
private val KEY_NAMES = mapOf(
    AndroidKeyEvent.KEYCODE_EQUALS to "=", AndroidKeyEvent.KEYCODE_MINUS to "-",
    AndroidKeyEvent.KEYCODE_LEFT_BRACKET to "[", AndroidKeyEvent.KEYCODE_RIGHT_BRACKET to "]",
    AndroidKeyEvent.KEYCODE_SPACE to "Space", AndroidKeyEvent.KEYCODE_FORWARD_DEL to "Delete",
    AndroidKeyEvent.KEYCODE_DEL to "Backspace", AndroidKeyEvent.KEYCODE_COMMA to ",",
    AndroidKeyEvent.KEYCODE_PERIOD to ".", AndroidKeyEvent.KEYCODE_SLASH to "/",
    AndroidKeyEvent.KEYCODE_SEMICOLON to ";", AndroidKeyEvent.KEYCODE_APOSTROPHE to "'",
    AndroidKeyEvent.KEYCODE_GRAVE to "`", AndroidKeyEvent.KEYCODE_BACKSLASH to "\\",
)

/**
 * A key press as a shortcut's text, modifiers first: "Ctrl+Shift+Z". A key release, or a press of
 * a modifier alone, gives "".
 */
fun keyEventToString(event: KeyEvent): String {
    // Only key-down produces text; the repeats of a held key are also key-down events and give the
    // same string.
    if (event.type != KeyEventType.KeyDown) return ""
    // nativeKeyCode gives the Android KeyEvent code that MODIFIER_KEYS and KEY_NAMES are keyed by.
    val code = event.key.nativeKeyCode
    if (code in MODIFIER_KEYS || code == AndroidKeyEvent.KEYCODE_UNKNOWN) return ""
    // Other keys take the platform name without its prefix, each word capitalised: KEYCODE_Z gives
    // "Z", KEYCODE_PAGE_UP gives "Page Up" and KEYCODE_F5 gives "F5".
    val name = KEY_NAMES[code] ?: AndroidKeyEvent.keyCodeToString(code).removePrefix("KEYCODE_")
        .split('_').joinToString(" ") { it.lowercase().replaceFirstChar(Char::uppercase) }
    // Modifiers are appended in the fixed order Ctrl, Alt, Shift, Meta, whatever order they were
    // pressed in, which matches defaults such as "Ctrl+Shift+Z"; a binding stored as
    // "Shift+Ctrl+Z" would never match.
    return buildString {
        if (event.isCtrlPressed) append("Ctrl+")
        if (event.isAltPressed) append("Alt+")
        if (event.isShiftPressed) append("Shift+")
        if (event.isMetaPressed) append("Meta+")
        append(name)
    }
}
