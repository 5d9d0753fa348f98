package com.ralvalor.paint.core

import com.ralvalor.paint.model.QuickAction

// The floating quick windows (actions, brush, colour, OKLCH, layers): their places kept across
// starts, and their placement when the screen turns.

fun PaintViewModel.persistQuickActionsState() {
    prefs().edit()
        .putBoolean("quick_action_open", quickActionWindowOpen)
        .putFloat("quick_action_x", quickActionWindowX)
        .putFloat("quick_action_y", quickActionWindowY)
        .putString("quick_action_list", quickActions.joinToString(",") { it.name })
        .apply()
}

fun PaintViewModel.persistQuickColorState() {
    prefs().edit()
        .putBoolean("quick_color_open", quickColorWindowOpen)
        .putFloat("quick_color_x", quickColorWindowX)
        .putFloat("quick_color_y", quickColorWindowY)
        .apply()
}

fun PaintViewModel.persistQuickOklchState() {
    prefs().edit()
        .putBoolean("quick_oklch_open", quickOklchWindowOpen)
        .putFloat("quick_oklch_x", quickOklchWindowX)
        .putFloat("quick_oklch_y", quickOklchWindowY)
        .apply()
}

/** Reads back what the persistQuick*State functions saved (the quick brush window's own restore is in PaintViewModelBrushes.kt). */
internal fun PaintViewModel.restoreQuickWindowStates() {
    val p = prefs()
    quickActionWindowOpen = p.getBoolean("quick_action_open", false)
    quickActionWindowX = p.getFloat("quick_action_x", -1f)
    quickActionWindowY = p.getFloat("quick_action_y", -1f)
    p.getString("quick_action_list", null)?.let { s ->
        quickActions = s.split(',').mapNotNull { n -> QuickAction.entries.find { it.name == n } }
    }
    quickColorWindowOpen = p.getBoolean("quick_color_open", false)
    quickColorWindowX = p.getFloat("quick_color_x", -1f)
    quickColorWindowY = p.getFloat("quick_color_y", -1f)
    quickOklchWindowOpen = p.getBoolean("quick_oklch_open", false)
    quickOklchWindowX = p.getFloat("quick_oklch_x", -1f)
    quickOklchWindowY = p.getFloat("quick_oklch_y", -1f)
    quickLayerWindowOpen = p.getBoolean("quick_layer_open", false)
    quickLayerCollapsed = p.getBoolean("quick_layer_collapsed", false)
    quickLayerWindowX = p.getFloat("quick_layer_x", -1f)
    quickLayerWindowY = p.getFloat("quick_layer_y", -1f)
    restoreReferenceWindowState()
}

/**
 * The screen turned or changed size ([screenW] x [screenH] px): every placed window is moved back
 * inside it (a window not yet measured counts as 48 dp), and the places are saved.
 */
fun PaintViewModel.handleOrientationChange(isLandscape: Boolean, screenW: Float, screenH: Float, density: Float) {
    isLandscapeMode = isLandscape
    val min = 48f * density
    fun fit(pos: Float, size: Float, screen: Float) =
        if (pos < 0f) pos else pos.coerceAtMost((screen - size.coerceAtLeast(min)).coerceAtLeast(0f))
    quickActionWindowX = fit(quickActionWindowX, quickActionWindowWidth, screenW)
    quickActionWindowY = fit(quickActionWindowY, quickActionWindowHeight, screenH)
    quickBrushWindowX = fit(quickBrushWindowX, quickBrushWindowWidth, screenW)
    quickBrushWindowY = fit(quickBrushWindowY, quickBrushWindowHeight, screenH)
    quickColorWindowX = fit(quickColorWindowX, quickColorWindowWidth, screenW)
    quickColorWindowY = fit(quickColorWindowY, quickColorWindowHeight, screenH)
    quickOklchWindowX = fit(quickOklchWindowX, quickOklchWindowWidth, screenW)
    quickOklchWindowY = fit(quickOklchWindowY, quickOklchWindowHeight, screenH)
    quickLayerWindowX = fit(quickLayerWindowX, quickLayerWindowWidth, screenW)
    quickLayerWindowY = fit(quickLayerWindowY, quickLayerWindowHeight, screenH)
    referenceWindowX = fit(referenceWindowX, referenceWindowWidth * density, screenW)
    referenceWindowY = fit(referenceWindowY, referenceWindowHeight * density, screenH)
    persistQuickActionsState()
    persistQuickBrushState()
    persistQuickColorState()
    persistQuickOklchState()
    persistQuickLayerState()
    persistReferenceState()
}

/** The quick brush window's favourites in its order: names in [PaintViewModel.quickBrushOrder] first, the rest by preset order. */
val PaintViewModel.quickBrushFavorites: List<BrushPresetInfo>
    get() {
        val favs = brushPresets.filter { isFavoriteBrush(it.name) }
        return favs.sortedBy { quickBrushOrder.indexOf(it.name).let { i -> if (i < 0) Int.MAX_VALUE else i } }
    }

/** The quick brush window moved favourite [name]; [names] is the whole new order. */
fun PaintViewModel.reorderFav(name: String, names: List<String>) {
    setQuickBrushOrder(names)
    persistQuickBrushState()
}

/** Takes preset [name] out of the favourites and the quick brush order. */
fun PaintViewModel.removeFav(name: String) {
    if (isFavoriteBrush(name)) toggleFavoriteBrush(name)
    setQuickBrushOrder(quickBrushOrder - name)
    persistQuickBrushState()
}
