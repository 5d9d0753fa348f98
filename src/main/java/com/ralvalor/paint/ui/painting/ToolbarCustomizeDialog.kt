/*
 * Lets the user choose and order the tools on the rail without touching the view model until Save:
 * the dialog edits its own remembered copy of the order and of the pinned set. The drag handle's
 * pointer handler, the per-row offset and the auto-scroll effect all share the remembered float
 * and state holders declared at the top. Each time the auto-scroll loop moves the list,
 * checkAndPerformReorder runs to swap the dragged tool into the row now under its floating copy.
 * Save writes the switched-on tools, in the current order, through updatePinnedTools.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updatePinnedTools
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.ui.components.ReSwitch
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.painting.panels.toolIcon
import com.ralvalor.paint.ui.painting.panels.toolNameRes
import com.ralvalor.paint.ui.theme.morandi

private val RowDp = 52.dp

/**
 * Customizing the tool rail: every tool in rail order (the pinned ones first), each with a switch
 * that pins it and a handle that drags it to another place. Save puts the switched-on tools on the
 * rail in the order shown; Cancel leaves the rail as it was.
 */
@Composable
fun ToolbarCustomizeDialog(vm: PaintViewModel, onDismiss: () -> Unit) {
    // Built once, with the pinned tools in rail order followed by the rest in enum order. For
    // example, pinned [C, A] with entries [A, B, C, D] gives [C, A, B, D]. Because remember has no
    // keys, a change to vm.pinnedTools while the dialog is open does not reset it.
    val orderedTools = remember { mutableStateListOf<Tool>().apply { addAll(vm.pinnedTools + (Tool.entries - vm.pinnedTools.toSet())) } }
    // Starts as the pinned set. Order is never read from this set; Save takes it from
    // orderedTools.
    val enabledTools = remember { mutableStateOf(vm.pinnedTools.toSet()) }
    val listState = rememberLazyListState()
    val haptic = LocalHapticFeedback.current
    // One row in whole pixels. At 3x density 52 dp is 156 px, which gives an edge zone of 234 px
    // and a top scroll speed of 39 px per frame.
    val rowPx = with(LocalDensity.current) { RowDp.roundToPx() }
    val autoScrollThreshold = rowPx * 1.5f
    val maxScrollSpeed = rowPx / 4f
    // These holders are shared between the drag handler and this composable. floatingItemTop is
    // the dragged row's top in viewport pixels, and draggingToolId stays null while no drag is
    // under way.
    val dragYOffsetInItem = remember { mutableFloatStateOf(0f) }
    val floatingItemTop = remember { mutableFloatStateOf(0f) }
    val fingerYInViewport = remember { mutableFloatStateOf(0f) }
    val viewportHeightPx = remember { mutableFloatStateOf(0f) }
    val autoScrollSpeed = remember { mutableFloatStateOf(0f) }
    val snapshotBeforeDrag = remember { mutableStateOf<List<Tool>?>(null) }
    val draggingToolId = remember { mutableStateOf<String?>(null) }

    // While the dragged row sits in an edge zone the list scrolls under it, one step a frame.
    LaunchedEffect(autoScrollSpeed.floatValue != 0f) {
        // The effect is keyed on whether the speed is non-zero, so it restarts only when scrolling
        // starts or stops. The loop reads the current speed on every pass and also ends once the
        // drag ends.
        while (autoScrollSpeed.floatValue != 0f && draggingToolId.value != null) {
            // Waits for the next frame, so the list scrolls one step per frame rather than
            // spinning.
            withFrameNanos { }
            listState.scrollBy(autoScrollSpeed.floatValue)
            // The floating row stays under a still finger while the list slides, so the row
            // beneath it changes. Without this check the reorder would lag until the finger moves.
            checkAndPerformReorder(orderedTools, listState, rowPx, haptic, draggingToolId, floatingItemTop)
        }
    }

    // Dismissing from outside calls onDismiss only, so it acts like Cancel.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.width(340.dp).clip(RoundedCornerShape(16.dp)).background(morandi.panel).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.tool_customize_bar), color = morandi.text, fontSize = 17.sp)
            Text(stringResource(R.string.toolbar_customize_hint), color = morandi.subText, fontSize = 12.sp)
            // Capped at 420 dp so long lists scroll. The measured height feeds the drag handler's
            // edge-zone test.
            LazyColumn(
                Modifier.fillMaxWidth().heightIn(max = 420.dp).onSizeChanged { viewportHeightPx.floatValue = it.height.toFloat() },
                state = listState,
            ) {
                // Keying by id keeps each row's composition and pointerInput with its tool as rows
                // move, so the running drag gesture survives its row changing place.
                items(orderedTools, key = { it.id }) { tool ->
                    val dragging = draggingToolId.value == tool.id
                    // The dragged row follows the finger; the others stay in their places.
                    val shift = if (dragging) {
                        // The shift is the floating top minus where the row is actually laid out;
                        // a floating top of 300 over a row laid at 260 translates it by 40 px. If
                        // the row is not visible, 0 is used as its top.
                        val top = listState.layoutInfo.visibleItemsInfo.find { it.key == tool.id }?.offset ?: 0
                        floatingItemTop.floatValue - top
                    } else 0f
                    Row(
                        Modifier.fillMaxWidth().height(RowDp)
                            .graphicsLayer { translationY = shift; shadowElevation = if (dragging) 8f else 0f }
                            .background(if (dragging) morandi.panelHi else morandi.panel),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_menu), stringResource(R.string.toolbar_drag_handle),
                            Modifier.size(36.dp).padding(8.dp).pointerInput(
                                tool,
                                ToolDragGestureHandler(
                                    haptic, listState, orderedTools, rowPx, tool, dragYOffsetInItem, floatingItemTop,
                                    fingerYInViewport, snapshotBeforeDrag, draggingToolId, autoScrollSpeed,
                                    autoScrollThreshold, maxScrollSpeed, viewportHeightPx,
                                ),
                            ),
                            tint = morandi.subText,
                        )
                        Icon(painterResource(toolIcon(tool)), null, Modifier.size(20.dp), tint = morandi.icon)
                        Spacer(Modifier.width(10.dp))
                        val name = stringResource(toolNameRes(tool))
                        Text(name, color = morandi.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        // The switch shows membership only; flipping it leaves the order
                        // unchanged.
                        ReSwitch(tool in enabledTools.value, ToolEnabledToggle(tool, enabledTools))
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                ReTextButton(stringResource(R.string.common_cancel), onClick = onDismiss, color = morandi.subText)
                Spacer(Modifier.width(8.dp))
                // Order comes from orderedTools, filtered to the enabled tools: [C, A, B] with {A,
                // C} saves [C, A].
                ReTextButton(stringResource(R.string.common_save), primary = true, onClick = {
                    vm.updatePinnedTools(orderedTools.filter { it in enabledTools.value })
                    onDismiss()
                })
            }
        }
    }
}

/**
 * Moves the dragged tool to the row under the middle of its floating row, when that is another
 * row, with a haptic tick.
 */
internal fun checkAndPerformReorder(
    orderedTools: SnapshotStateList<Tool>,
    listState: LazyListState,
    rowPx: Int,
    haptic: HapticFeedback,
    draggingToolId: MutableState<String?>,
    floatingItemTop: MutableFloatState,
) {
    // Returns without change when nothing is dragged, when the tool is not in the list, when no
    // visible row lies under the midpoint, or when that row is the dragged one.
    val id = draggingToolId.value ?: return
    val from = orderedTools.indexOfFirst { it.id == id }
    if (from < 0) return
    // The midpoint of the floating row is the test point. With a top of 200 and rowPx 156 it is
    // 278, which falls in a row at offset 234 of size 156, because that row covers [234, 390).
    val middle = floatingItemTop.floatValue + rowPx / 2f
    val under = listState.layoutInfo.visibleItemsInfo.find { middle >= it.offset && middle < it.offset + it.size } ?: return
    if (under.key == id) return
    val to = orderedTools.indexOfFirst { it.id == under.key }
    if (to < 0) return
    // The tool is removed first and then inserted at the target index, so it ends at the target
    // row's old index in either direction. From [A, B, C], moving A onto B gives [B, A, C], and
    // moving C onto B gives [A, C, B].
    orderedTools.add(to, orderedTools.removeAt(from))
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}
