package com.ralvalor.paint.ui.painting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.GuideMode
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.reportUiSlot
import com.ralvalor.paint.ui.painting.panels.ToolActionButton
import com.ralvalor.paint.ui.painting.panels.ToolDropdownTriggerButton
import com.ralvalor.paint.ui.painting.panels.toolClickAction
import com.ralvalor.paint.ui.painting.panels.toolIcon
import com.ralvalor.paint.ui.painting.panels.toolNameRes
import com.ralvalor.paint.ui.theme.morandi

/** Height of one tool button on the rail, and the rail's padding. */
private val RailItemDp = 46.dp
private val RailPadDp = 8.dp

/**
 * The tool rail: the pinned tools, the current one shown active, and the trigger of the all-tools
 * panel. A tool is chosen as in the all-tools panel (a second tap on the current brush tool opens
 * the brush panel). When the pinned tools don't fit the height given, the rail scrolls and the
 * squeezed-toolbar warning may be shown.
 */
@Composable
fun ToolRail(
    vm: PaintViewModel,
    tool: Tool,
    allToolsOpen: Boolean,
    onTool: (Tool) -> Unit,
    onOpenBrush: () -> Unit,
    onAllTools: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(16.dp)
    BoxWithConstraints(modifier) {
        val natural = RailItemDp * (vm.pinnedTools.size + 1) + 4.dp * vm.pinnedTools.size + RailPadDp * 2
        val squeezed = natural > maxHeight
        LaunchedEffect(squeezed, maxHeight) { showSqueezedToolbarWarning(squeezed, vm, maxHeight) }
        Column(
            Modifier
                .reportUiSlot(vm, UiPanelSlot.TOOL_RAIL)
                .shadow(10.dp, shape, spotColor = Color.Black.copy(alpha = 0.5f))
                .clip(shape)
                .background(morandi.panel.copy(alpha = vm.popupPanelOpacity))
                .verticalScroll(rememberScrollState())
                .padding(RailPadDp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            vm.pinnedTools.forEach { t ->
                // Window and guide tools light up while their window or guide is on.
                val active = when (t) {
                    Tool.REFERENCE -> vm.referenceWindowOpen
                    Tool.SHORTCUT -> vm.quickActionWindowOpen
                    Tool.QUICK_BRUSH -> vm.quickBrushWindowOpen
                    Tool.QUICK_COLOR -> vm.quickColorWindowOpen
                    Tool.QUICK_OKLCH -> vm.quickOklchWindowOpen
                    Tool.QUICK_LAYER -> vm.quickLayerWindowOpen
                    Tool.DRAWING_GUIDE -> vm.drawingGuide.mode != GuideMode.OFF
                    else -> t == tool
                }
                ToolActionButton(toolIcon(t), stringResource(toolNameRes(t)), active = active,
                    onClick = toolClickAction(t, tool, vm, onOpenBrush, {}, onTool))
            }
            ToolDropdownTriggerButton(R.drawable.ic_menu, stringResource(R.string.tool_all_tools_more), allToolsOpen, onClick = onAllTools)
        }
    }
}
