/*
 * Shows a floating layer panel that is either a small round bubble with the active layer's
 * thumbnail or a compact list of the visible layers, with a header for adding layers, layer
 * options and closing. The panel's position and collapsed flag are stored on the view model. A
 * negative X or Y means the panel has not been placed yet, so it is centred. Both drag handlers
 * first turn that centred default into a real position, then add drag deltas, and they persist the
 * result when the drag ends or is cancelled. The measured panel size feeds the centring maths and
 * is also written back to the view model. collectLayers turns the flat layer list into the
 * display-ordered rows that the list shows.
 */
package com.ralvalor.paint.ui.painting.quicklayer

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.addGroupLayer
import com.ralvalor.paint.core.addLayer
import com.ralvalor.paint.core.persistQuickLayerState
import com.ralvalor.paint.core.selectLayer
import com.ralvalor.paint.core.setLayerAlphaInherited
import com.ralvalor.paint.core.setLayerClipped
import com.ralvalor.paint.core.thumbFor
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.PanelCloseButton
import com.ralvalor.paint.ui.components.ReDropdownMenu
import com.ralvalor.paint.ui.components.ReDropdownMenuItem
import com.ralvalor.paint.ui.components.evadablePanelContent
import com.ralvalor.paint.ui.components.evadablePanelSurface
import com.ralvalor.paint.ui.components.pressScale
import com.ralvalor.paint.ui.components.reportUiSlot
import com.ralvalor.paint.ui.painting.layers.layerLabelColor
import com.ralvalor.paint.ui.theme.Motion
import com.ralvalor.paint.ui.theme.morandi
import com.ralvalor.paint.ui.theme.systemHoverIcon
import dev.chrisbanes.haze.HazeState
import kotlin.math.roundToInt

/**
 * Collapsed or expanded mode comes from vm.quickLayerCollapsed and not from a parameter, so
 * tapping the bubble recomposes this panel into the list. If onOpenLayerDetails is not given, a
 * long press on a row or the settings menu item opens the full layer panel instead of a details
 * view.
 */
@Composable
fun QuickLayerWindow(
    vm: PaintViewModel,
    modifier: Modifier = Modifier,
    hazeState: HazeState? = null,
    opacity: Float = 0.94f,
    onClose: () -> Unit,
    onOpenFullLayerPanel: () -> Unit,
    onOpenLayerDetails: (Long) -> Unit = { onOpenFullLayerPanel() },
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // containerSize is in pixels. It is converted to dp here only to cap the list height below,
    // while centring uses the configuration's screen size instead.
    val windowSize = LocalWindowInfo.current.containerSize
    val screenHeightDp = with(density) { windowSize.height.toDp() }
    val collapsed = vm.quickLayerCollapsed
    // This lookup is redone on every recomposition. The dropdown reads it for its enabled checks
    // and checkmarks, while the bubble uses the remembered activeLayer below, which finds the same
    // layer.
    val currentLayer = vm.layers.firstOrNull { it.index == vm.currentLayerIndex }
    // Holds IntSize.Zero until the panel is first measured, so every reader treats a zero width or
    // height as "not yet measured" and falls back to the default size.
    val surfaceWindowSize = remember { mutableStateOf(IntSize.Zero) }
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }
    val marginPx = with(density) { 8.dp.toPx() }
    // The default size depends on the mode: 48dp square when collapsed and 156dp by 290dp when
    // expanded. For example, at density 2.0 the expanded default is 312 by 580 pixels.
    val defaultExpandedWidthPx = with(density) { (if (collapsed) 48f else 156f).dp.toPx() }
    val defaultExpandedHeightPx = with(density) { (if (collapsed) 48f else 290f).dp.toPx() }
    // The shape is keyed on the collapsed flag, so shadow, clip and surface all switch between
    // circle and rounded rectangle together.
    val panelShape = remember(collapsed) {
        if (collapsed) CircleShape else RoundedCornerShape(16.dp)
    }
    // Rebuilt only when the layer list or the set of collapsed group names changes. A parent depth
    // of -1 makes depth-0 layers the top level.
    val visibleLayers = remember(vm.layers, vm.collapsedGroupNames) {
        collectLayers(vm, 0, vm.layers.size, -1)
    }
    val activeLayer = remember(vm.layers, vm.currentLayerIndex) {
        vm.layers.find { it.index == vm.currentLayerIndex }
    }

    // These aliases are the remember keys below, so toggling collapsed changes them and rebuilds
    // the offset lambda with the new default size.
    val fallbackWidth = defaultExpandedWidthPx
    val fallbackHeight = defaultExpandedHeightPx
    // Until the user drags the window, it is centred on screen using its measured (or default) size.
    val computedOffset: Density.() -> IntOffset = remember(
        vm,
        fallbackWidth,
        screenWidthPx,
        fallbackHeight,
        screenHeightPx,
    ) {
        {
            // The measured size is used once it is known. Before the first measure, the default
            // for the current mode is used, so the first frame is centred using the estimated
            // size.
            val width = if (surfaceWindowSize.value.width > 0) surfaceWindowSize.value.width.toFloat() else fallbackWidth
            val height = if (surfaceWindowSize.value.height > 0) surfaceWindowSize.value.height.toFloat() else fallbackHeight
            // For example, a screen width of 1080px and a panel width of 312px give (1080 - 312) /
            // 2 = 384. A panel wider than the screen is pinned to 0 instead of going negative.
            val defaultX = ((screenWidthPx - width) / 2f).coerceAtLeast(0f)
            val defaultY = ((screenHeightPx - height) / 2f).coerceAtLeast(0f)
            IntOffset(
                x = if (vm.quickLayerWindowX >= 0f) {
                    vm.quickLayerWindowX.roundToInt()
                } else {
                    defaultX.roundToInt()
                },
                y = if (vm.quickLayerWindowY >= 0f) {
                    vm.quickLayerWindowY.roundToInt()
                } else {
                    defaultY.roundToInt()
                },
            )
        }
    }

    // This uses the lambda form of offset, so vm position and surfaceWindowSize are read when the
    // panel is placed. A drag moves the panel without rebuilding the offset lambda.
    Box(modifier = modifier.offset(computedOffset)) {
        // onSizeChanged sits before animateContentSize, so it reports each animated size step
        // while the panel grows or shrinks. shadow comes before clip so that the shadow is drawn
        // outside the clipped shape.
        val panelModifier = Modifier
            .reportUiSlot(vm, UiPanelSlot.QUICK_LAYER)
            .onSizeChanged { size ->
                surfaceWindowSize.value = size
                // Exposes the measured pixel size on the view model next to the stored X and Y.
                vm.quickLayerWindowWidth = size.width.toFloat()
                vm.quickLayerWindowHeight = size.height.toFloat()
            }
            .shadow(14.dp, panelShape)
            .systemHoverIcon(context)
            .clip(panelShape)
            .evadablePanelSurface(
                model = vm,
                slot = UiPanelSlot.QUICK_LAYER,
                shape = panelShape,
                alpha = opacity,
                hazeState = hazeState,
            )
            .evadablePanelContent(vm, UiPanelSlot.QUICK_LAYER)
            .animateContentSize(Motion.enterSpring())

        Box(
            modifier = panelModifier,
            contentAlignment = Alignment.TopStart,
        ) {
            if (collapsed) {
                // The 46dp bubble both drags and expands. detectDragGestures waits for touch slop
                // before taking over, so a tap that does not move still reaches clickable.
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .pointerInput(Unit) {
                            // If the position is still the negative sentinel, it is seeded with
                            // the same centred value the offset lambda shows. Otherwise the first
                            // delta would be added to the sentinel and the bubble would jump. For
                            // example, -1 plus a 10px drag would place it at 9.
                            detectDragGestures(
                                onDragStart = {
                                    val width = if (surfaceWindowSize.value.width > 0) {
                                        surfaceWindowSize.value.width.toFloat()
                                    } else {
                                        defaultExpandedWidthPx
                                    }
                                    val height = if (surfaceWindowSize.value.height > 0) {
                                        surfaceWindowSize.value.height.toFloat()
                                    } else {
                                        defaultExpandedHeightPx
                                    }
                                    if (vm.quickLayerWindowX < 0f) {
                                        vm.quickLayerWindowX = ((screenWidthPx - width) / 2f).coerceAtLeast(0f)
                                    }
                                    if (vm.quickLayerWindowY < 0f) {
                                        vm.quickLayerWindowY = ((screenHeightPx - height) / 2f).coerceAtLeast(0f)
                                    }
                                },
                                onDragEnd = { vm.persistQuickLayerState() },
                                onDragCancel = { vm.persistQuickLayerState() },
                                onDrag = { change, dragAmount ->
                                    change.consume()
                                    vm.quickLayerWindowX = (vm.quickLayerWindowX + dragAmount.x).coerceAtLeast(0f)
                                    vm.quickLayerWindowY = (vm.quickLayerWindowY + dragAmount.y).coerceAtLeast(0f)
                                },
                            )
                        }
                        .clickable {
                            // Expanding is persisted at once, so the chosen mode survives a
                            // restore even if the panel is never dragged.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            vm.quickLayerCollapsed = false
                            vm.persistQuickLayerState()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // thumbFor may return nothing. A recycled bitmap is skipped because Android
                    // cannot draw a recycled Bitmap.
                    val thumb = activeLayer?.let { vm.thumbFor(it.index, it.name) }
                    // Only a positive colorLabel picks a label colour. Null or 0 falls back to the
                    // theme accent. For example, a label of 3 borders the thumbnail with
                    // layerLabelColor(3).
                    val labelColor = if (activeLayer?.colorLabel != null && activeLayer.colorLabel > 0)
                        layerLabelColor(activeLayer.colorLabel)
                    else morandi.accent
                    if (thumb != null && !thumb.isRecycled) {
                        Image(
                            bitmap = thumb.asImageBitmap(),
                            contentDescription = activeLayer?.name,
                            modifier = Modifier
                                .size(32.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .border(1.dp, labelColor, RoundedCornerShape(6.dp)),
                        )
                    } else {
                        // This placeholder is shown when there is no active layer, no thumbnail,
                        // or only a recycled one. It uses the layers icon on a 20% tint of the
                        // same label colour.
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(labelColor.copy(alpha = 0.20f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_layers),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = labelColor,
                            )
                        }
                    }
                }
            } else {
                // The fixed 156dp width matches the expanded default width used for centring
                // before the first measure.
                Column(
                    modifier = Modifier
                        .width(156.dp)
                        .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This state is remembered inside the expanded branch, so it is dropped when
                    // the panel collapses and the menu always starts closed after re-expanding.
                    var dropdownOpen by remember { mutableStateOf(false) }

                    // The 38dp header row is the drag handle in expanded mode. Its drag logic
                    // matches the bubble's, including seeding from the centred default and
                    // persisting when the drag ends or is cancelled.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(38.dp)
                            .pointerInput(Unit) {
                                detectDragGestures(
                                    onDragStart = {
                                        val width = if (surfaceWindowSize.value.width > 0) {
                                            surfaceWindowSize.value.width.toFloat()
                                        } else {
                                            defaultExpandedWidthPx
                                        }
                                        val height = if (surfaceWindowSize.value.height > 0) {
                                            surfaceWindowSize.value.height.toFloat()
                                        } else {
                                            defaultExpandedHeightPx
                                        }
                                        if (vm.quickLayerWindowX < 0f) {
                                            vm.quickLayerWindowX = ((screenWidthPx - width) / 2f).coerceAtLeast(0f)
                                        }
                                        if (vm.quickLayerWindowY < 0f) {
                                            vm.quickLayerWindowY = ((screenHeightPx - height) / 2f).coerceAtLeast(0f)
                                        }
                                    },
                                    onDragEnd = { vm.persistQuickLayerState() },
                                    onDragCancel = { vm.persistQuickLayerState() },
                                    onDrag = { change, dragAmount ->
                                        change.consume()
                                        vm.quickLayerWindowX = (vm.quickLayerWindowX + dragAmount.x).coerceAtLeast(0f)
                                        vm.quickLayerWindowY = (vm.quickLayerWindowY + dragAmount.y).coerceAtLeast(0f)
                                    },
                                )
                            }
                            .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            modifier = Modifier,
                        ) {
                            // The same interaction source is passed to pressScale and
                            // combinedClickable, so the scale effect follows this button's
                            // presses. indication is null, so the scale replaces the default
                            // ripple.
                            val closeSource = remember { MutableInteractionSource() }
                            // A tap adds a layer straight away. A long press opens the same
                            // options menu as the dots button.
                            Box(
                                modifier = Modifier
                                    .size(28.dp)
                                    .pressScale(closeSource)
                                    .clip(RoundedCornerShape(6.dp))
                                    .combinedClickable(
                                        interactionSource = closeSource,
                                        indication = null,
                                        onLongClick = {
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            dropdownOpen = true
                                        },
                                        onClick = {
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            vm.addLayer()
                                        },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_plus),
                                    contentDescription = stringResource(R.string.quick_layer_new),
                                    modifier = Modifier.size(16.dp),
                                    tint = morandi.icon,
                                )
                            }

                            // Wrapping the dots button and the menu in one Box anchors the
                            // dropdown to the dots button.
                            Box {
                                val menuSource = remember { MutableInteractionSource() }
                                Box(
                                    modifier = Modifier
                                        .size(28.dp)
                                        .pressScale(menuSource)
                                        .clip(RoundedCornerShape(6.dp))
                                        .clickable(
                                            interactionSource = menuSource,
                                            indication = null,
                                        ) {
                                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                            dropdownOpen = true
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        painter = painterResource(R.drawable.ic_dots_vertical),
                                        contentDescription = stringResource(R.string.quick_layer_more_options),
                                        modifier = Modifier.size(16.dp),
                                        tint = morandi.icon,
                                    )
                                }

                                // Clipping and alpha inheritance only apply to regular layers above the background.
                                val canClip = currentLayer != null && !currentLayer.isBackground &&
                                        currentLayer.index > 0 && currentLayer.nodeType !in 10..13
                                // The clip and alpha-inherit items stay visible even when canClip
                                // is false. Tapping them then only closes the menu.
                                ReDropdownMenu(
                                    expanded = dropdownOpen,
                                    onDismissRequest = { dropdownOpen = false },
                                    modifier = Modifier.width(180.dp),
                                    content = {
                                        ReDropdownMenuItem(
                                            text = stringResource(R.string.layer_add_group),
                                            icon = R.drawable.ic_folder_plus,
                                            onClick = {
                                                dropdownOpen = false
                                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                vm.addGroupLayer()
                                            },
                                        )
                                        Box(
                                            modifier = Modifier
                                                .padding(horizontal = 10.dp, vertical = 4.dp)
                                                .fillMaxWidth()
                                                .height(0.5.dp)
                                                .background(morandi.border.copy(alpha = 0.25f)),
                                        )
                                        ReDropdownMenuItem(
                                            text = stringResource(R.string.layer_op_clip),
                                            icon = R.drawable.ic_clip,
                                            onClick = {
                                                dropdownOpen = false
                                                if (canClip) {
                                                    // canClip was worked out at composition time, so the
                                                    // current layer is looked up again here with the
                                                    // same conditions. This makes the toggle act on the
                                                    // layer that is current when tapped, and does
                                                    // nothing if that layer no longer qualifies.
                                                    vm.layers.firstOrNull {
                                                        it.index == vm.currentLayerIndex && it.index > 0 &&
                                                                !it.isBackground && it.nodeType !in 10..13
                                                    }?.let {
                                                        // Passes the inverse of the layer's present flag, so
                                                        // each tap turns clipping on or off.
                                                        vm.setLayerClipped(it.index, !it.clipped)
                                                    }
                                                }
                                            },
                                            selected = currentLayer?.clipped == true,
                                        )
                                        ReDropdownMenuItem(
                                            text = stringResource(R.string.layer_op_alpha_inherit),
                                            icon = R.drawable.ic_alpha_inherit,
                                            onClick = {
                                                dropdownOpen = false
                                                if (canClip) {
                                                    vm.layers.firstOrNull {
                                                        it.index == vm.currentLayerIndex && it.index > 0 &&
                                                                !it.isBackground && it.nodeType !in 10..13
                                                    }?.let {
                                                        // Works like the clip toggle, inverting
                                                        // alphaInherited on the layer that is current when
                                                        // tapped.
                                                        vm.setLayerAlphaInherited(it.index, !it.alphaInherited)
                                                    }
                                                }
                                            },
                                            selected = currentLayer?.alphaInherited == true,
                                        )
                                        if (currentLayer != null) {
                                            // The divider and the settings item appear only while
                                            // a current layer exists.
                                            Box(
                                                modifier = Modifier
                                                    .padding(horizontal = 10.dp, vertical = 4.dp)
                                                    .fillMaxWidth()
                                                    .height(0.5.dp)
                                                    .background(morandi.border.copy(alpha = 0.25f)),
                                            )
                                            ReDropdownMenuItem(
                                                text = stringResource(R.string.layer_settings_title),
                                                icon = R.drawable.ic_sliders,
                                                onClick = {
                                                    dropdownOpen = false
                                                    vm.layers.firstOrNull { it.index == vm.currentLayerIndex }?.let {
                                                        // Passes the layer's id rather than its index, the
                                                        // same as a long press on a row.
                                                        onOpenLayerDetails(it.id)
                                                    }
                                                },
                                            )
                                        }
                                    },
                                )
                            }
                        }

                        // A small grip bar in the middle of the header, between the buttons and
                        // the close control.
                        Box(
                            modifier = Modifier
                                .width(20.dp)
                                .height(3.dp)
                                .clip(CircleShape)
                                .background(morandi.icon.copy(alpha = 0.3f)),
                        )

                        // Closing only calls onClose. It does not change the collapsed flag or the
                        // stored position.
                        PanelCloseButton(onClick = onClose)
                    }

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.6.dp)
                            .background(morandi.border.copy(alpha = 0.35f)),
                    )

                    // The list height is screen height minus 120dp, kept between 46dp and 280dp.
                    // For example, an 800dp screen gives 680dp, which is capped to 280dp, while a
                    // 150dp screen gives 30dp, which is raised to 46dp.
                    val maxRows = with(density) { (screenHeightDp - 120.dp).coerceIn(46.dp, 280.dp) }

                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = maxRows),
                    ) {
                        // Keying rows by layer id keeps each row's state tied to its layer when
                        // layers are added, removed or reordered.
                        items(
                            items = visibleLayers,
                            key = { it.id },
                        ) { layer ->
                            LayerRow(
                                model = vm,
                                layer = layer,
                                onClick = {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    vm.selectLayer(layer.index)
                                },
                                onTogglePanel = {},
                                onLongPress = {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    onOpenLayerDetails(layer.id)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

// Flattens the layer tree in display order (top-most first), skipping the children of collapsed groups.
internal fun collectLayers(
    model: PaintViewModel,
    fromIndex: Int,
    toExclusive: Int,
    parentDepth: Int,
): List<PaintViewModel.LayerUiState> {
    // Rows are gathered depth-first: each direct child is added, followed right away by its
    // expanded subtree.
    val result = mutableListOf<PaintViewModel.LayerUiState>()
    // Direct children of the range are the entries exactly one level deeper than parentDepth.
    // Deeper entries are reached through recursion.
    val topLevel = mutableListOf<Int>()
    var idx = fromIndex
    // An empty range, where fromIndex is at least toExclusive, yields an empty list. Both bounds
    // must lie within model.layers.
    while (idx < toExclusive) {
        if (model.layers[idx].depth == parentDepth + 1) {
            topLevel.add(idx)
        }
        idx++
    }

    // Higher indices are emitted first. For example, for A(0, depth 0), G(1, group, depth 0), B(2,
    // depth 1), C(3, depth 1), D(4, depth 0), the top level is [0, 1, 4] and the output is D, G,
    // C, B, A.
    for (i in topLevel.reversed()) {
        val layer = model.layers[i]
        result.add(layer)

        if (layer.isGroup) {
            // Groups are matched by name, so every group sharing a collapsed name hides its
            // children. The group row itself is still added above.
            if (layer.name in model.collapsedGroupNames) {
                continue
            }
            // A layer's subtree is the run of following entries that are deeper than it. The run
            // ends at the first entry at the same or a shallower depth. In the example, G's run
            // ends at index 4 because D has depth 0.
            val childEnd = (i + 1 until toExclusive).firstOrNull {
                model.layers[it].depth <= layer.depth
            } ?: toExclusive
            // Recursing with the group's own depth makes its direct children the new top level.
            // The output order is then reversed again inside the group.
            result += collectLayers(model, i + 1, childEnd, layer.depth)
        } else {
            // Non-group layers are scanned the same way, so any deeper entries that follow them
            // are still listed instead of disappearing.
            val childEnd = (i + 1 until toExclusive).firstOrNull {
                model.layers[it].depth <= layer.depth
            } ?: toExclusive
            // Recursion happens only when at least one deeper entry follows, as with A in the
            // example, whose run ends at index 1.
            if (childEnd > i + 1) {
                result += collectLayers(model, i + 1, childEnd, layer.depth)
            }
        }
    }
    // Each layer index in the range appears at most once, and the list depth follows the nesting
    // depth of the groups.
    return result
}
