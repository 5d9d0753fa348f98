/*
 * Builds the click action for a tool cell. Tapping the brush-group tool that is already selected
 * sets the brush panel category and opens the brush panel. Any other tap selects the tool through
 * onTool. In both cases the panel is closed afterwards.
 */
package com.ralvalor.paint.ui.painting.panels

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateBrushPanelCategory
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.model.ToolGroup

/**
 * 单击工具行：若点击的是当前已选中的画笔类工具，则同步笔刷面板分类并打开笔刷面板；否则切换到该工具。两种情况都会关闭面板。
 */
private class ToolTapHandler(
    private val tool: Tool,
    private val currentTool: Tool,
    private val vm: PaintViewModel,
    private val onOpenBrush: () -> Unit,
    private val onClose: () -> Unit,
    private val onTool: (Tool) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Both conditions are needed: a tap on a different tool, or on the current tool outside
        // the brush group, only selects that tool.
        if (tool == currentTool && tool.group == ToolGroup.BRUSH) {
            // Eraser and smudge map to fixed category names; other brushes keep the panel's
            // current category.
            val cat = when (tool) {
                Tool.ERASER -> "橡皮擦"
                Tool.SMUDGE -> "混合"
                else -> vm.brushPanelSelectedCategory
            }
            updateBrushPanelCategory(vm, cat)
            onOpenBrush()
            onClose()
            return
        }
        onTool(tool)
        onClose()
    }
}

/** The click of a tool's cell in the all-tools panel and on the tool rail. */
internal fun toolClickAction(
    tool: Tool,
    currentTool: Tool,
    vm: PaintViewModel,
    onOpenBrush: () -> Unit,
    onClose: () -> Unit,
    onTool: (Tool) -> Unit,
): () -> Unit = ToolTapHandler(tool, currentTool, vm, onOpenBrush, onClose, onTool)
