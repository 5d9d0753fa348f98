/*
 * Shows a focusable popup quick menu of canvas edit actions from the view model, split into pages
 * of up to six and laid out around a central customize button. The popup is placed near
 * vm.quickMenuAnchor and clamped inside the window, or centred when there is no anchor, and it
 * springs in from half scale while fading in. CanvasEditCapsules positions the buttons, and
 * CanvasEditActionButton runs each action through executeCanvasEditAction before dismissing. When
 * the visible page holds a clipboard action, a status panel is added below the pager.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.executeCanvasEditAction
import com.ralvalor.paint.model.CanvasEditAction
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.max

@Composable
fun CanvasEditMenu(
    vm: PaintViewModel,
    onDismiss: () -> Unit,
    onCustomize: () -> Unit,
) {
    val actions = vm.canvasEditMenuActions
    // Pages hold six actions because CanvasEditCapsules has exactly six slots around the centre;
    // for example, 14 actions give pages of 6, 6 and 2.
    val pages = actions.chunked(6)
    var page by rememberSaveable { mutableIntStateOf(0) }
    // The saved page can outlive a shrinking action list, so it is clamped before indexing; a
    // saved page 2 with only two pages reads as page 1.
    val safePage = page.coerceIn(0, pages.lastIndex)
    val active = pages[safePage]
    // Any clipboard action on the current page makes the popup taller, both in the placement
    // estimate and through the status panel added below.
    val selectionOnly = active.any { it is CanvasEditAction.Clipboard }
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current
    // Used below to cap the column's height so a tall menu scrolls instead of running off the
    // window.
    val maxPopupHeight = with(density) { windowInfo.containerSize.height.toDp() }
    val customizeTitle = stringResource(R.string.canvas_edit_customize)
    // The flag starts false and is set once after the first composition, so both animations below
    // run from their start values up to 1 when the menu opens.
    val animationProgress = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { animationProgress.value = true }
    val animatedScale by animateFloatAsState(
        targetValue = if (animationProgress.value) 1f else 0.5f,
        animationSpec = spring(dampingRatio = 0.72f, stiffness = 380f),
        label = "quickMenuScale",
    )
    val animatedAlpha by animateFloatAsState(
        targetValue = if (animationProgress.value) 1f else 0f,
        animationSpec = tween(durationMillis = 150, easing = FastOutSlowInEasing),
        label = "quickMenuAlpha",
    )
    val anchor = vm.quickMenuAnchor
    val containerWidthPx = windowInfo.containerSize.width
    val containerHeightPx = windowInfo.containerSize.height
    // Matches the column's fixed 360dp width, so placement math uses the real popup width.
    val popupWidthPx = with(density) { 360.dp.roundToPx() }
    // An estimated height, larger when the clipboard status panel is shown, used only for clamping
    // and the scale pivot.
    val popupHeightPx = with(density) { (if (selectionOnly) 290.dp else 225.dp).roundToPx() }
    val marginPx = with(density) { 16.dp.roundToPx() }
    // Half the popup width, so the popup is centred horizontally on the anchor.
    val halfWidthPx = with(density) { 180.dp.roundToPx() }
    // The distance the popup is lifted above the anchor, so the anchor falls inside its upper part
    // rather than at its top edge.
    val stackHeightPx = with(density) { 82.dp.roundToPx() }
    val popupOffset = if (anchor != null) {
        // With a 1080px-wide window, 360px popup and 16px margin, the allowed range is 16..704; an
        // anchor x of 100 gives -80 and clamps to 16, and an anchor x of 1000 gives 820 and clamps
        // to 704. The max() keeps the range non-empty when the window is narrower than popup plus
        // margins.
        val left = (anchor.x.toInt() - halfWidthPx)
            .coerceIn(marginPx, max(containerWidthPx - popupWidthPx - marginPx, marginPx))
        val top = (anchor.y.toInt() - stackHeightPx)
            .coerceIn(marginPx, max(containerHeightPx - popupHeightPx - marginPx, marginPx))
        IntOffset(left, top)
    } else {
        // Without an anchor the offset is unused and the Center alignment below places the popup.
        IntOffset.Zero
    }
    val popupAlignment = if (anchor != null) Alignment.TopStart else Alignment.Center
    Popup(
        alignment = popupAlignment,
        offset = popupOffset,
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = true,
        ),
    ) {
        Column(
            modifier = Modifier
                .width(360.dp)
                .graphicsLayer {
                    scaleX = animatedScale
                    scaleY = animatedScale
                    alpha = animatedAlpha
                    // The pivot matches where the anchor falls inside the popup when it is not
                    // clamped: 180/360 = 0.5 across, and 82/225 ≈ 0.36 down for the shorter
                    // layout, so the menu grows out of the touch point.
                    transformOrigin = if (anchor != null) {
                        TransformOrigin(
                            pivotFractionX = (halfWidthPx.toFloat() / popupWidthPx).coerceIn(0f, 1f),
                            pivotFractionY = (stackHeightPx.toFloat() / popupHeightPx).coerceIn(0f, 1f),
                        )
                    } else {
                        TransformOrigin.Center
                    }
                }
                .heightIn(max = (maxPopupHeight - 32.dp).coerceAtLeast(120.dp))
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The hover index from the view model is a slot number, not a list index;
            // CanvasEditCapsules maps between them.
            CanvasEditCapsules(
                actions = active,
                hoverIndex = vm.quickMenuHoverIndex,
                actionContent = { action, highlighted ->
                    CanvasEditActionButton(
                        model = vm,
                        action = action,
                        highlighted = highlighted,
                        onDismiss = onDismiss,
                    )
                },
                centerContent = {
                    FilledTonalButton(
                        onClick = onCustomize,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .semantics { contentDescription = customizeTitle },
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = morandi.text,
                            contentColor = morandi.panel,
                        ),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                    ) {
                        Icon(Icons.Filled.Settings, contentDescription = null)
                    }
                },
            )
            Surface(
                shape = RoundedCornerShape(50),
                color = morandi.panel.copy(alpha = 0.96f),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The pager only appears when there is more than one page; its clicks step
                    // from safePage, so a stale saved page never moves further out of range.
                    if (pages.size > 1) {
                        val pagerColors = IconButtonDefaults.iconButtonColors(
                            contentColor = morandi.text,
                            disabledContentColor = morandi.subText.copy(alpha = 0.5f),
                        )
                        IconButton(
                            onClick = { page = safePage - 1 },
                            enabled = safePage > 0,
                            colors = pagerColors,
                        ) {
                            Icon(
                                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                                contentDescription = stringResource(R.string.canvas_edit_prev_page),
                            )
                        }
                        Text(
                            stringResource(R.string.canvas_edit_page, safePage + 1, pages.size),
                            color = morandi.text,
                            fontSize = 12.sp,
                        )
                        IconButton(
                            onClick = { page = safePage + 1 },
                            enabled = safePage < pages.lastIndex,
                            colors = pagerColors,
                        ) {
                            Icon(
                                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                contentDescription = stringResource(R.string.canvas_edit_next_page),
                            )
                        }
                    }
                    // Always shown, and closes the menu without running any action.
                    IconButton(onClick = onDismiss) {
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
            if (selectionOnly) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = morandi.panel.copy(alpha = 0.96f),
                ) {
                    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                        // The first matching case wins: busy, then clipboard unavailable, then bit
                        // 1 of the capabilities clear, then a hint that depends on whether a
                        // selection exists.
                        Text(
                            when {
                                vm.canvasEditBusy -> stringResource(R.string.canvas_edit_loading)
                                !vm.canvasClipboardAvailable -> stringResource(R.string.canvas_edit_unavailable)
                                (vm.canvasEditCapabilities and 1) == 0 -> stringResource(R.string.canvas_edit_no_pixels)
                                vm.hasSelection -> stringResource(R.string.canvas_edit_selection_hint)
                                else -> stringResource(R.string.canvas_edit_layer_hint)
                            },
                            color = morandi.text,
                            fontSize = 12.sp,
                        )
                        Text(
                            stringResource(R.string.canvas_edit_clipboard_hint),
                            color = morandi.text.copy(alpha = 0.75f),
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out at most six action children plus one trailing centre child on a three-column grid, with
 * the centre child in the middle column of the middle row; callers must pass no more than six
 * actions because only six slot positions exist.
 */
@Composable
private fun CanvasEditCapsules(
    actions: List<CanvasEditAction>,
    hoverIndex: Int = -1,
    actionContent: @Composable (CanvasEditAction, Boolean) -> Unit,
    centerContent: @Composable () -> Unit,
) {
    // Maps each action to one of the six slots so small counts stay balanced: two actions take the
    // upper-left and upper-right slots, three form a triangle of top, lower-right and lower-left,
    // four take the four corners, and five or six fill the slots in order.
    val slots = when (actions.size) {
        1 -> listOf(0)
        2 -> listOf(5, 1)
        3 -> listOf(0, 2, 4)
        4 -> listOf(5, 1, 2, 4)
        else -> actions.indices.toList()
    }
    Layout(
        modifier = Modifier.fillMaxWidth(),
        measurePolicy = remember(slots) {
            MeasurePolicy { measurables, constraints ->
                val gap = 8.dp.roundToPx()
                // Three equal columns with two gaps between them; a 360px width with 8px gaps
                // gives (360 - 16) / 3 = 114px per column.
                val slotWidth = ((constraints.maxWidth - gap * 2) / 3).coerceAtLeast(1)
                // Every child, the centre child included, gets the same fixed column width, so
                // heights may differ while widths stay equal.
                val placeables = measurables.map { measurable ->
                    measurable.measure(Constraints.fixedWidth(slotWidth))
                }
                // The centre child is always present, so the list is never empty here.
                val slotHeight = placeables.maxOf { placeable -> placeable.height }
                val verticalGap = 10.dp.roundToPx()
                val rowHeight = slotHeight + verticalGap
                // Six slots around the center control: column index and vertical offset in row heights.
                val slotColumns = intArrayOf(1, 2, 2, 1, 0, 0)
                // Slot 0 is top centre, slots 1 and 2 run down the right column, slot 3 is bottom
                // centre, and slots 4 and 5 run up the left column.
                val slotRows = floatArrayOf(0f, 0.5f, 1.5f, 2f, 1.5f, 0.5f)
                // Rows span offsets 0 to 2 row heights, plus one slot; with 48px slots and a 10px
                // vertical gap, rowHeight is 58 and the total height is 164.
                val layoutHeight = rowHeight * 2 + slotHeight
                layout(constraints.maxWidth, layoutHeight) {
                    // The last child is the centre content, placed separately below.
                    placeables.dropLast(1).forEachIndexed { index, placeable ->
                        val slot = slots[index]
                        // For example, column 2 with 114px slots and an 8px gap gives x = 244; a
                        // slot at row 1.5 with rowHeight 58 gives y = 87.
                        val slotX = slotColumns[slot] * (slotWidth + gap)
                        val slotY = (slotRows[slot] * rowHeight).toInt()
                        placeable.placeRelative(
                            x = slotX,
                            y = slotY + (slotHeight - placeable.height) / 2,
                        )
                    }
                    // The centre sits in column 1 at one row height down, inside the ring of
                    // slots.
                    val center = placeables.last()
                    center.placeRelative(
                        x = gap + slotWidth,
                        y = rowHeight + (slotHeight - center.height) / 2,
                    )
                }
            }
        },
        content = {
            actions.forEachIndexed { index, action ->
                actionContent(action, hoverIndex == slots.getOrElse(index) { index })
            }
            centerContent()
        },
    )
}

@Composable
private fun CanvasEditActionButton(
    model: PaintViewModel,
    action: CanvasEditAction,
    highlighted: Boolean,
    onDismiss: () -> Unit,
) {
    // Null for non-clipboard actions, which skips the capability check when deciding whether the
    // button is enabled.
    val clipboard = action as? CanvasEditAction.Clipboard
    // Hovered buttons grow by 8% with a slightly bouncy spring.
    val hoverScale by animateFloatAsState(
        targetValue = if (highlighted) 1.08f else 1f,
        animationSpec = spring(dampingRatio = 0.65f, stiffness = 500f),
        label = "capsuleHoverScale",
    )
    // Non-clipboard actions are always enabled; clipboard actions need the editor to be idle and
    // at least one of their capability bits present in canvasEditCapabilities. A click runs the
    // action before dismissing the menu.
    FilledTonalButton(
        onClick = {
            model.executeCanvasEditAction(action)
            onDismiss()
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .graphicsLayer {
                // Scaling in the graphics layer leaves the measured size alone, so a hovered
                // button does not shift its neighbours in CanvasEditCapsules.
                scaleX = hoverScale
                scaleY = hoverScale
            },
        enabled = clipboard == null ||
            (!model.canvasEditBusy && (model.canvasEditCapabilities and clipboard.capability) != 0),
        shape = RoundedCornerShape(50),
        border = if (highlighted) BorderStroke(2.dp, morandi.accent) else null,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = if (highlighted) morandi.accent else morandi.panelHi.copy(alpha = 0.96f),
            contentColor = if (highlighted) Color.White else morandi.text,
            disabledContainerColor = morandi.panelHi.copy(alpha = 0.9f),
            disabledContentColor = morandi.subText.copy(alpha = 0.6f),
        ),
    ) {
        // The label comes from the action's own string resource and is centred to fit the narrow
        // slot.
        Text(
            stringResource(action.titleRes),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}
