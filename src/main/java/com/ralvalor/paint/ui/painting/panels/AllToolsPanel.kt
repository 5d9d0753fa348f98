/*
 * Draws a full-screen overlay that lists every tool not pinned to the toolbar, grouped, in a 236dp
 * card placed next to the floating tool rail or against the left or right edge. Pinned tools, the
 * floating layout, left-hand mode and the blur flag are all read from the view model, and the
 * overflow list is rebuilt only when the pinned list changes. Taps outside the card call onClose,
 * while taps inside it are absorbed. The sliders icon sets local state that shows
 * ToolbarCustomizeDialog until the dialog clears it. Each two-cell row is drawn by ToolChunkRow,
 * which gets the current selection and all three tool callbacks.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.PanelAlignment
import com.ralvalor.paint.model.PanelEdge
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.ui.components.noRippleClickable
import com.ralvalor.paint.ui.painting.ToolbarCustomizeDialog
import com.ralvalor.paint.ui.theme.Glass
import com.ralvalor.paint.ui.theme.glassBorder
import com.ralvalor.paint.ui.theme.morandi
import com.ralvalor.paint.ui.theme.systemHoverIcon
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeChild

/**
 * 「所有工具」浮层面板:列出未固定到工具栏的工具(按分组显示),
 * 位置跟随悬浮工具栏,背景为毛玻璃(hazeChild)或半透明填充。
 * 点击面板外部关闭面板。
 *
 * - [vm]          the paint view model
 * - [tool]        the currently selected tool
 * - [onTool]      tap to equip a tool
 * - [onOpenBrush] open the brush library
 * - [onClose]     dismiss the panel
 * - [opacity]     panel background opacity
 * - [hazeState]   backdrop for the blurred glass background, if any
 */
@Composable
fun AllToolsPanel(
    vm: PaintViewModel, tool: Tool, onTool: (Tool) -> Unit,
    onOpenBrush: () -> Unit, onClose: () -> Unit, opacity: Float = 0.94f,
    modifier: Modifier = Modifier,
    hazeState: HazeState? = null,
) {
    // Held with remember only, so the dialog's open flag resets whenever this composable leaves
    // the composition.
    var customizing by remember { mutableStateOf(false) }
    // Every tool not pinned to the bar (symmetry and perspective excluded),
    // grouped in ToolGroup order; empty groups are dropped.
    val pinned = vm.pinnedTools
    // Keyed on the pinned list, so the filter, grouping and sort run again only when remember sees
    // a key unequal to the previous one.
    val overflowGroups = remember(pinned) {
        // A set makes the membership check per entry constant-time instead of a scan of the pinned
        // list.
        val pinnedSet = pinned.toSet()
        // Within each group, tools keep Tool declaration order. If every other tool is pinned, the
        // result is empty and the card shows only its header row.
        Tool.entries
            .filter { it !in pinnedSet && it != Tool.SYMMETRY && it != Tool.PERSPECTIVE }
            .groupBy { it.group }
            .toList()
            .sortedBy { (group, _) -> group.ordinal }
    }
    // The context is used by systemHoverIcon on both the scrim and the card.
    val ctx = LocalContext.current
    val shape = RoundedCornerShape(14.dp)
    // Full-screen scrim: tapping outside the panel closes it.
    Box(
        modifier = modifier.fillMaxSize().systemHoverIcon(ctx).noRippleClickable(onClose),
        contentAlignment = Alignment.TopStart,
    ) {
        val floating = vm.floatingUiConfig
        // Left-hand mode matters only when floating UI is off, where it mirrors the card to the
        // right edge.
        val lh = vm.leftHandMode
        // Yields the card's alignment in the scrim plus its outer padding. Without floating UI,
        // the card is centred vertically with 52dp from its side edge and 48dp above and below.
        val (menuAlign, menuPad) = if (floating.enabled) {
            val location = floating.toolRailPosition
            // This margin always goes on the side facing the rail's edge, keeping the card clear
            // of the rail.
            val inwardPad = floating.popupInwardMarginDp(location).dp
            // The edge picks the side the card hugs, and the alignment picks its place along that
            // edge. START and END get a 24dp inset from the corner, CENTER gets none. For example,
            // RIGHT with END gives BottomEnd with end = inwardPad and bottom = 24dp.
            when (location.edge) {
                PanelEdge.LEFT -> when (location.alignment) {
                    PanelAlignment.START -> Alignment.TopStart to Modifier.padding(start = inwardPad, top = 24.dp)
                    PanelAlignment.CENTER -> Alignment.CenterStart to Modifier.padding(start = inwardPad)
                    PanelAlignment.END -> Alignment.BottomStart to Modifier.padding(start = inwardPad, bottom = 24.dp)
                }
                PanelEdge.RIGHT -> when (location.alignment) {
                    PanelAlignment.START -> Alignment.TopEnd to Modifier.padding(top = 24.dp, end = inwardPad)
                    PanelAlignment.CENTER -> Alignment.CenterEnd to Modifier.padding(end = inwardPad)
                    PanelAlignment.END -> Alignment.BottomEnd to Modifier.padding(end = inwardPad, bottom = 24.dp)
                }
                PanelEdge.TOP -> when (location.alignment) {
                    PanelAlignment.START -> Alignment.TopStart to Modifier.padding(start = 24.dp, top = inwardPad)
                    PanelAlignment.CENTER -> Alignment.TopCenter to Modifier.padding(top = inwardPad)
                    PanelAlignment.END -> Alignment.TopEnd to Modifier.padding(top = inwardPad, end = 24.dp)
                }
                PanelEdge.BOTTOM -> when (location.alignment) {
                    PanelAlignment.START -> Alignment.BottomStart to Modifier.padding(start = 24.dp, bottom = inwardPad)
                    PanelAlignment.CENTER -> Alignment.BottomCenter to Modifier.padding(bottom = inwardPad)
                    PanelAlignment.END -> Alignment.BottomEnd to Modifier.padding(end = 24.dp, bottom = inwardPad)
                }
            }
        } else {
            (if (lh) Alignment.CenterEnd else Alignment.CenterStart) to
                Modifier.padding(start = if (lh) 0.dp else 52.dp, top = 48.dp, end = if (lh) 52.dp else 0.dp, bottom = 48.dp)
        }
        // Modifier order matters: alignment and outer padding come first so they sit outside the
        // card, clip precedes the fill so it follows the rounded shape, and the final padding lies
        // inside the border.
        val panel = Modifier.systemHoverIcon(ctx)
            .align(menuAlign)
            .then(menuPad)
            // Swallow taps inside the panel so they don't reach the scrim.
            .noRippleClickable { }
            .width(236.dp)
            .shadow(elevation = 16.dp, shape = shape, spotColor = Color.Black.copy(alpha = 0.50f))
            .clip(shape)
            // Blurred glass over the canvas when available, otherwise a
            // translucent fill; near-opaque values are capped for the glass style.
            .then(if (vm.blurBackground && hazeState != null) {
                // At the default opacity of 0.94 the value passes through unchanged; 1.0 becomes
                // 0.92.
                Modifier.hazeChild(state = hazeState, style = Glass.barStyle(if (opacity >= 0.99f) 0.92f else opacity))
            } else Modifier.background(morandi.panel.copy(alpha = opacity)))
            .glassBorder(shape)
            .padding(horizontal = 10.dp, vertical = 10.dp)
        // BoxWithConstraints exposes the height available to the card. With 800dp available, the
        // column is capped at 656dp.
        BoxWithConstraints(panel) {
            Column(
                modifier = Modifier.heightIn(max = maxHeight * 0.82f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 2.dp, end = 2.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(stringResource(R.string.tool_all_tools_title), color = morandi.text,
                        fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                    // The 22dp box with 3dp padding draws a 16dp icon. Clipping before clickable
                    // keeps the ripple inside the 6dp rounded corners.
                    Icon(painterResource(R.drawable.ic_sliders), stringResource(R.string.tool_customize_bar),
                        modifier = Modifier.size(22.dp).clip(RoundedCornerShape(6.dp))
                            .clickable { customizing = true }.padding(3.dp),
                        tint = morandi.icon)
                }
                // A non-filling weight lets the list shrink to its content when short. When long,
                // it takes only the height left under the header, so the header stays visible
                // while the list scrolls.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                // Each group emits one header item keyed by its name, followed by unkeyed row
                // items.
                overflowGroups.forEach { (group, gtools) ->
                    item(key = group.name) {
                        Text(
                            group.displayName,
                            modifier = Modifier.padding(start = 4.dp, top = 6.dp, bottom = 2.dp),
                            color = morandi.subText, fontSize = 10.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Guide lines get their own cell right after the drawing guide.
                    val grouped = buildList {
                        gtools.forEach { tool ->
                            add(AllToolItem.Regular(tool))
                            // Because the extra cell joins before chunking, pairs shift. For
                            // example, [A, DRAWING_GUIDE, B] becomes rows [A, DRAWING_GUIDE] and
                            // [GuideLines, B]. An odd count leaves a final row with one cell.
                            if (tool == Tool.DRAWING_GUIDE) add(AllToolItem.GuideLines)
                        }
                    }
                    // Two cells per row.
                    items(grouped.chunked(2)) { chunk ->
                        ToolChunkRow(chunk, vm, tool, onOpenBrush, onClose, onTool)
                    }
                }
                }
            }
        }
        // The dismiss lambda clears the flag so the dialog leaves composition, while the panel
        // behind it stays open.
        if (customizing) ToolbarCustomizeDialog(vm) { customizing = false }
    }
}
