/*
 * Draws the all-tools panel as lazy-list rows, each splitting its width evenly between its cells,
 * where a cell is either a tool or the guide lines toggle. Whether a cell is highlighted is read
 * fresh from the PaintViewModel on each composition: window-open flags, the drawing guide mode,
 * the guide lines flag, or equality with the selected tool. Clicks go through toolClickAction or
 * guideLinesClick, which receive the view model and the panel callbacks and return the handler.
 * Each cell's interaction source feeds the press-scale effect, the highlight and the click, so all
 * three react to the same touch.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.GuideMode
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.ui.components.liquidHighlight
import com.ralvalor.paint.ui.components.pressScale
import com.ralvalor.paint.ui.theme.morandi

internal fun LazyListScope.AllToolItemContent(
    items: List<List<AllToolItem>>,
    vm: PaintViewModel,
    selectedTool: Tool,
    onOpenBrush: () -> Unit,
    onClose: () -> Unit,
    onTool: (Tool) -> Unit,
) {
    // Each inner list becomes one lazy entry rendered by ToolChunkRow; no key is passed, so
    // entries are identified by their index in the outer list.
    items(items) { rowItems -> ToolChunkRow(rowItems, vm, selectedTool, onOpenBrush, onClose, onTool) }
}

/** One row of the all-tools panel: up to two cells, a tool or the guide lines toggle each. */
@Composable
internal fun ToolChunkRow(
    rowItems: List<AllToolItem>,
    vm: PaintViewModel,
    selectedTool: Tool,
    onOpenBrush: () -> Unit,
    onClose: () -> Unit,
    onTool: (Tool) -> Unit,
) {
        // Cells are laid out with weight 1 and a 6dp gap, so two cells each get half of the row
        // width minus 3dp.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The when is applied to the elements of a List<AllToolItem> and covers Regular and
            // GuideLines; any other AllToolItem falls through without drawing a cell.
            rowItems.forEach { item ->
                when (item) {
                    is AllToolItem.Regular -> {
                        val tool = item.tool
                        // Window tools are active while their window is open, not when selected.
                        // Guide tools overlap: DRAWING_GUIDE is lit for any mode other than OFF,
                        // so with the mode at SYMMETRY both the DRAWING_GUIDE and SYMMETRY cells
                        // are lit. Every other tool is lit only when it equals selectedTool.
                        val active = when (tool) {
                        Tool.REFERENCE -> vm.referenceWindowOpen
                        Tool.SHORTCUT -> vm.quickActionWindowOpen
                        Tool.QUICK_BRUSH -> vm.quickBrushWindowOpen
                        Tool.QUICK_COLOR -> vm.quickColorWindowOpen
                        Tool.QUICK_OKLCH -> vm.quickOklchWindowOpen
                        Tool.QUICK_LAYER -> vm.quickLayerWindowOpen
                        Tool.DRAWING_GUIDE -> vm.drawingGuide.mode != GuideMode.OFF
                        Tool.SYMMETRY -> vm.drawingGuide.mode == GuideMode.SYMMETRY
                        Tool.PERSPECTIVE -> vm.drawingGuide.mode == GuideMode.PERSPECTIVE
                        else -> tool == selectedTool
                    }
                    // The same source is passed to pressScale, liquidHighlight and clickable; the
                    // clickable has indication set to null, so the only press feedback is what
                    // those two modifiers draw.
                    val itemSource = remember { MutableInteractionSource() }
                    // The one label serves as the icon's contentDescription and as the visible
                    // text, so screen readers and sighted users see the same name.
                    val itemLabel = annotatedName(tool, vm)
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .height(34.dp)
                            .pressScale(itemSource, 0.95f)
                            .clip(RoundedCornerShape(7.dp))
                            .background(
                                if (active) morandi.accent.copy(alpha = 0.22f)
                                else morandi.panelHi.copy(alpha = 0.35f)
                            )
                            .then(
                                if (active) Modifier.border(0.8.dp, morandi.accent.copy(alpha = 0.55f), RoundedCornerShape(7.dp))
                                else Modifier
                            )
                            .liquidHighlight(itemSource, Color.White, 24.dp)
                            .clickable(
                                interactionSource = itemSource,
                                indication = null,
                                onClick = remember(tool, selectedTool, vm, onOpenBrush, onClose, onTool) {
                                    // The value remembered is the handler that toolClickAction
                                    // returns. It is rebuilt whenever any key changes, so it
                                    // always sees the current selectedTool and callbacks; dropping
                                    // a key would leave it holding an old value.
                                    toolClickAction(tool, selectedTool, vm, onOpenBrush, onClose, onTool)
                                }
                            )
                            .padding(horizontal = 7.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon and text share the active colour choice, accentHi when lit, so
                        // a lit cell shows both its border and a tinted icon and label.
                        Icon(
                            painterResource(toolIcon(tool)),
                            contentDescription = itemLabel,
                            modifier = Modifier.size(17.dp),
                            tint = if (active) morandi.accentHi else morandi.icon
                        )
                        Spacer(Modifier.width(6.dp))
                        // At 11.5sp in a 34dp-high cell, the label stays on a single line and is
                        // ellipsized when the half-width cell is too narrow.
                        Text(
                            text = itemLabel,
                            color = if (active) morandi.accentHi else morandi.text,
                            fontSize = 11.5.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    }
                    // GuideLines is matched by equality rather than a type check. Its lit state
                    // comes only from drawingGuideLinesVisible and ignores selectedTool and the
                    // guide mode, so it can be lit while the guide mode is OFF.
                    AllToolItem.GuideLines -> {
                        val active = vm.drawingGuideLinesVisible
                        // This gets its own interaction source, just like a Regular cell, so a
                        // press on one cell does not scale or highlight another.
                        val itemSource = remember { MutableInteractionSource() }
                        val itemLabel = stringResource(R.string.tool_guide_lines)
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .height(34.dp)
                                .pressScale(itemSource, 0.95f)
                                .clip(RoundedCornerShape(7.dp))
                                .background(
                                    if (active) morandi.accent.copy(alpha = 0.22f)
                                    else morandi.panelHi.copy(alpha = 0.35f)
                                )
                                .then(
                                    if (active) Modifier.border(0.8.dp, morandi.accent.copy(alpha = 0.55f), RoundedCornerShape(7.dp))
                                    else Modifier
                                )
                                .liquidHighlight(itemSource, Color.White, 24.dp)
                                .clickable(
                                    interactionSource = itemSource,
                                    indication = null,
                                    onClick = remember(vm) { guideLinesClick(vm) }
                                )
                                .padding(horizontal = 7.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                painterResource(R.drawable.ic_guide_lines),
                                contentDescription = itemLabel,
                                modifier = Modifier.size(17.dp),
                                tint = if (active) morandi.accentHi else morandi.icon
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = itemLabel,
                                color = if (active) morandi.accentHi else morandi.text,
                                fontSize = 11.5.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
            // 只有 1 个 item 的行用占位 weight 补齐，避免单个 item 被拉满整行
            if (rowItems.size == 1) {
                // The spacer takes the empty second slot; with one cell, the cell and the spacer
                // each get weight 1, so the cell keeps the same half width as cells in full rows.
                Spacer(Modifier.weight(1f))
            }
        }
}
