package com.ralvalor.paint.ui.painting.panels

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.shortcutKeyFor
import com.ralvalor.paint.model.Tool

/** The drawable a tool shows on the tool rail and in the all-tools panel. */
@DrawableRes
fun toolIcon(tool: Tool): Int = when (tool) {
    Tool.BRUSH -> R.drawable.ic_brush
    Tool.ERASER -> R.drawable.ic_eraser
    Tool.SMUDGE -> R.drawable.ic_smudge
    Tool.LIQUIFY -> R.drawable.ic_liquify
    Tool.PICKER -> R.drawable.ic_picker
    Tool.ENCLOSE_FILL -> R.drawable.ic_enclose_fill
    Tool.TRANSFORM -> R.drawable.ic_move
    Tool.SELECT_RECT -> R.drawable.ic_select_rect
    Tool.SELECT_ELLIPSE -> R.drawable.ic_ellipse
    Tool.SELECT_POLYGON -> R.drawable.ic_polyline
    Tool.LASSO -> R.drawable.ic_lasso
    Tool.MAGICWAND -> R.drawable.ic_magicwand
    Tool.SELECT_SIMILAR -> R.drawable.ic_select
    Tool.DRAWING_GUIDE -> R.drawable.ic_grid
    Tool.SYMMETRY -> R.drawable.ic_flip_horizontal
    Tool.PERSPECTIVE -> R.drawable.ic_distribute
    Tool.REFERENCE -> R.drawable.ic_reference
    Tool.SHORTCUT -> R.drawable.ic_shortcut
    Tool.QUICK_BRUSH -> R.drawable.ic_brush_quick
    Tool.QUICK_COLOR -> R.drawable.ic_palette
    Tool.QUICK_OKLCH -> R.drawable.ic_oklch
    Tool.QUICK_LAYER -> R.drawable.ic_layers
}

@StringRes
fun toolNameRes(tool: Tool): Int = when (tool) {
    Tool.BRUSH -> R.string.tool_brush
    Tool.ERASER -> R.string.tool_eraser
    Tool.SMUDGE -> R.string.tool_smudge
    Tool.LIQUIFY -> R.string.tool_liquify
    Tool.PICKER -> R.string.tool_picker
    Tool.ENCLOSE_FILL -> R.string.tool_enclose_fill
    Tool.TRANSFORM -> R.string.tool_transform
    Tool.SELECT_RECT -> R.string.tool_select_rect
    Tool.SELECT_ELLIPSE -> R.string.tool_select_ellipse
    Tool.SELECT_POLYGON -> R.string.tool_select_polygon
    Tool.LASSO -> R.string.tool_lasso
    Tool.MAGICWAND -> R.string.tool_magicwand
    Tool.SELECT_SIMILAR -> R.string.tool_select_similar
    Tool.DRAWING_GUIDE -> R.string.tool_drawing_guide
    Tool.SYMMETRY -> R.string.tool_symmetry
    Tool.PERSPECTIVE -> R.string.tool_perspective
    Tool.REFERENCE -> R.string.tool_reference
    Tool.SHORTCUT -> R.string.tool_shortcut
    Tool.QUICK_BRUSH -> R.string.tool_quick_brush
    Tool.QUICK_COLOR -> R.string.tool_quick_color
    Tool.QUICK_OKLCH -> R.string.tool_quick_oklch
    Tool.QUICK_LAYER -> R.string.tool_quick_layer
}

/** The tool's name, followed by its keyboard shortcut in brackets when one is bound. */
@Composable
fun annotatedName(tool: Tool, vm: PaintViewModel): String {
    val name = stringResource(toolNameRes(tool))
    val key = vm.shortcutKeyFor(tool.id)
    return if (key.isNullOrEmpty()) name else "$name ($key)"
}
