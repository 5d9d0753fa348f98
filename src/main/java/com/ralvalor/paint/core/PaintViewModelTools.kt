package com.ralvalor.paint.core

import com.ralvalor.paint.model.Tool

// The tool rail: the pinned tools (kept in prefs() as "pinnedTools", tool ids joined by commas)
// and choosing a tool from the rail or the all-tools panel.

/** The tools on the rail of a fresh install. */
val DEFAULT_PINNED_TOOLS: List<Tool> = listOf(Tool.BRUSH, Tool.ERASER, Tool.SMUDGE, Tool.PICKER, Tool.TRANSFORM, Tool.LASSO)

internal fun decodePinnedTools(s: String?): List<Tool> =
    s?.split(',')?.mapNotNull { Tool.fromId(it.trim()) }?.distinct() ?: DEFAULT_PINNED_TOOLS

/** Puts [tools] on the rail, in this order, and stores them. */
fun PaintViewModel.updatePinnedTools(tools: List<Tool>) {
    pinnedTools = tools.distinct()
    prefs().edit().putString("pinnedTools", pinnedTools.joinToString(",") { it.id }).apply()
}

/**
 * A tool chosen on the rail or in the all-tools panel: the window tools open or close their
 * window, the drawing guide its panel; every other tool becomes the current tool.
 */
fun PaintViewModel.chooseTool(tool: Tool) {
    when (tool) {
        Tool.REFERENCE -> referenceWindowOpen = !referenceWindowOpen
        Tool.SHORTCUT -> quickActionWindowOpen = !quickActionWindowOpen
        Tool.QUICK_BRUSH -> quickBrushWindowOpen = !quickBrushWindowOpen
        Tool.QUICK_COLOR -> quickColorWindowOpen = !quickColorWindowOpen
        Tool.QUICK_OKLCH -> quickOklchWindowOpen = !quickOklchWindowOpen
        Tool.QUICK_LAYER -> { quickLayerWindowOpen = !quickLayerWindowOpen; persistQuickLayerState() }
        else -> applyTool(tool.id)
    }
}

// The slider rail: brush size and opacity. The current tool keeps what it was left at for its
// preset (ToolBrushState.paramMemory), as selecting a preset reads it back.

private fun PaintViewModel.rememberToolParam(key: String, value: Double) {
    val name = brushPresets.getOrNull(brushPresetIndex)?.name ?: return
    val st = toolBrushStates[currentToolId] ?: ToolBrushState()
    val mem = st.paramMemory + (name to ((st.paramMemory[name] ?: emptyMap()) + (key to value)))
    toolBrushStates = toolBrushStates + (currentToolId to st.copy(paramMemory = mem))
    persistToolBrushStates(this)
}

/** Sets the brush size (kept within the preset's limits) for the UI and the engine. */
fun PaintViewModel.updateBrushSize(size: Double) {
    brushSize = size
    checkBrushSizeLimit()
    rememberToolParam("size", brushSize)
    val v = brushSize
    runCore(background = false) { RalvalorCoreBridge.setBrushSize(v) }
}

/** Sets the brush opacity (0..1) for the UI and the engine. */
fun PaintViewModel.updateBrushOpacity(opacity: Double) {
    brushOpacity = opacity.coerceIn(0.0, 1.0)
    rememberToolParam("opacity", brushOpacity)
    val v = brushOpacity
    runCore(background = false) { RalvalorCoreBridge.setBrushOpacity(v) }
}

/** Keeps the squeezed-rail warning away (or lets it show again). */
fun PaintViewModel.updateToolbarSqueezedWarningDismissed(dismissed: Boolean) {
    toolbarSqueezedWarningDismissed = dismissed
    prefs().edit().putBoolean("toolbarSqueezedWarningDismissed", dismissed).apply()
}
