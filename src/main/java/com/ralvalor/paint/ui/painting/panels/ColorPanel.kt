/*
 * Shows the brush colour picker as a card near a screen edge, with five tabs that all edit one
 * colour. ColorPanel keeps that colour as local h, s, b floats, turns each edit into a hex string
 * for the view model, and reloads h, s, b when the view model's brush colour changes from
 * elsewhere. ColorPanelHeader shows the tab title, the pin control and the two-colour swap swatch.
 * ColorPanelBottomTabs and BottomTabButton set the tab index kept in the view model, and an
 * unpinned panel closes on any tap outside the card.
 */
package com.ralvalor.paint.ui.painting.panels

import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.CircleDashed
import com.composables.icons.lucide.Component
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Palette
import com.composables.icons.lucide.SlidersHorizontal as Sliders
import com.composables.icons.lucide.Square
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateColorPanelTab
import com.ralvalor.paint.core.updateColorSphereBaseHex
import com.ralvalor.paint.core.swapColors
import com.ralvalor.paint.core.updateBrushColor
import com.ralvalor.paint.model.PanelAlignment
import com.ralvalor.paint.model.PanelEdge
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.DragPillHandle
import com.ralvalor.paint.ui.components.PanelCloseButton
import com.ralvalor.paint.ui.components.PinButton
import com.ralvalor.paint.ui.components.evadablePanelContent
import com.ralvalor.paint.ui.components.evadablePanelSurface
import com.ralvalor.paint.ui.components.noRippleClickable
import com.ralvalor.paint.ui.components.reportUiSlot
import com.ralvalor.paint.ui.theme.morandi
import com.ralvalor.paint.ui.theme.systemHoverIcon
import dev.chrisbanes.haze.HazeState
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Callers pass onClose to hide the panel. The four optional onColorDrop callbacks go unchanged to
 * the header's swap swatch. opacity and hazeState only reach evadablePanelSurface.
 */
@Composable
fun ColorPanel(
    vm: PaintViewModel,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    opacity: Float = 0.96f,
    hazeState: HazeState? = null,
    onColorDropStart: ((Offset) -> Unit)? = null,
    onColorDropMove: ((Offset) -> Unit)? = null,
    onColorDropEnd: ((Offset) -> Unit)? = null,
    onColorDropCancel: (() -> Unit)? = null
) {
    // h, s and b are the panel's own copy of the colour in the view model's current colour model.
    // Every page reads them, so switching tabs keeps the same values.
    var h by remember { mutableFloatStateOf(0f) }
    var s by remember { mutableFloatStateOf(1f) }
    var b by remember { mutableFloatStateOf(1f) }
    // Set by each page's start callback and cleared by its end callback. While it is true, the
    // sync effect skips outside brush colour changes, so the values under the user's finger are
    // not overwritten.
    var isInteracting by remember { mutableStateOf(false) }
    // Holds the last hex this panel wrote itself. The sync effect ignores the view model echoing
    // that hex back, because a round trip through RGB need not give back the same h, s, b. For
    // example, hue may not survive at zero saturation.
    var lastSelfUpdatedHex by remember { mutableStateOf("") }
    // Tracked apart from the hex so that switching the colour model forces a reload even when the
    // brush colour is unchanged.
    var lastSyncedColorModel by remember { mutableStateOf(vm.colorModel) }

    val context = LocalContext.current

    // Runs whenever the brush colour or colour model changes. Because isInteracting is not a key,
    // ending a drag does not rerun it.
    LaunchedEffect(vm.brushColor, vm.colorModel) {
        if (!isInteracting) {
            // 当外部颜色发生的改变与本地不一致且不是面板自己刚刚改了一瞬间导致的回写事件时，或颜色模型已切换时，才做同步
            if (vm.colorModel != lastSyncedColorModel || !vm.brushColor.equals(lastSelfUpdatedHex, ignoreCase = true)) {
                // A hex that parseColor cannot read is swallowed here, so h, s, b keep their old
                // values. The bookkeeping below still runs.
                try {
                    val rgbInt = android.graphics.Color.parseColor(vm.brushColor)
                    val hsbData = rgbToHsvModel(rgbInt, vm.colorModel)
                    h = hsbData[0]
                    s = hsbData[1]
                    b = hsbData[2]
                } catch (e: Exception) {}
                // Clearing the memo means any later change of the brush colour, even back to the
                // same hex, is read in again.
                lastSelfUpdatedHex = ""
                lastSyncedColorModel = vm.colorModel
            }
        }
    }

    // Every page edit goes through here. For example, if the conversion yields 0xFF3366CC, the
    // mask drops the alpha byte and gives "#3366CC". That hex is noted as self-written before the
    // view model is updated, so the effect that follows treats it as an echo. The comparison
    // ignores case.
    val onHsbChange: (Float, Float, Float) -> Unit = { ch, cs, cb ->
        val rgbInt = hsvModelToRgb(ch, cs, cb, vm.colorModel)
        val hex = String.format("#%06X", 0xFFFFFF and rgbInt)
        lastSelfUpdatedHex = hex // 先把本次变更记入备忘录
        updateBrushColor(vm, hex)
    }

    val density = LocalDensity.current
    val menuOffsetPx = remember(density) { with(density) { 44.dp.roundToPx() } }
    val menuLiftPx = remember(density) { with(density) { (-16).dp.roundToPx() } }

    val panelWidth = 280.dp
    // Pinning counts only while the pinning feature is enabled. With the feature off the panel is
    // never pinned, the scrim stays, and the stored offset is ignored.
    val isPinned = vm.panelPinningEnabled && vm.isColorPanelPinned
    val pinnedOffsetX = if (vm.panelPinningEnabled) vm.colorPanelOffset.x else 0f
    val pinnedOffsetY = if (vm.panelPinningEnabled) vm.colorPanelOffset.y else 0f

    // With the floating UI enabled, the card follows the slider rail slot's edge and alignment.
    // Its inward margin is applied on that edge, and 16dp is added on the aligned side. For
    // example, LEFT with END gives BottomStart, padded start by the margin and bottom by 16dp.
    val (alignment, paddingModifier) = if (vm.floatingUiConfig.enabled) {
        val slot = vm.floatingUiConfig.sliderRailPosition
        val margin = vm.floatingUiConfig.popupInwardMarginDp(slot).dp
        when (slot.edge) {
            PanelEdge.LEFT -> when (slot.alignment) {
                PanelAlignment.START -> Alignment.TopStart to Modifier.padding(start = margin, top = 16.dp)
                PanelAlignment.CENTER -> Alignment.CenterStart to Modifier.padding(start = margin)
                PanelAlignment.END -> Alignment.BottomStart to Modifier.padding(start = margin, bottom = 16.dp)
            }
            PanelEdge.RIGHT -> when (slot.alignment) {
                PanelAlignment.START -> Alignment.TopEnd to Modifier.padding(end = margin, top = 16.dp)
                PanelAlignment.CENTER -> Alignment.CenterEnd to Modifier.padding(end = margin)
                PanelAlignment.END -> Alignment.BottomEnd to Modifier.padding(end = margin, bottom = 16.dp)
            }
            PanelEdge.TOP -> when (slot.alignment) {
                PanelAlignment.START -> Alignment.TopStart to Modifier.padding(top = margin, start = 16.dp)
                PanelAlignment.CENTER -> Alignment.TopCenter to Modifier.padding(top = margin)
                PanelAlignment.END -> Alignment.TopEnd to Modifier.padding(top = margin, end = 16.dp)
            }
            PanelEdge.BOTTOM -> when (slot.alignment) {
                PanelAlignment.START -> Alignment.BottomStart to Modifier.padding(bottom = margin, start = 16.dp)
                PanelAlignment.CENTER -> Alignment.BottomCenter to Modifier.padding(bottom = margin)
                PanelAlignment.END -> Alignment.BottomEnd to Modifier.padding(bottom = margin, end = 16.dp)
            }
        }
    } else {
        // Without the floating UI, left-hand mode mirrors the default placement.
        if (vm.leftHandMode) {
            // 左手模式：面板靠右下，距右边 44dp
            Alignment.BottomEnd to Modifier.padding(start = 0.dp, end = 44.dp, bottom = 16.dp)
        } else {
            // 右手模式（默认）：面板靠左下，距左边 44dp
            Alignment.BottomStart to Modifier.padding(start = 44.dp, bottom = 16.dp)
        }
    }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The transparent full-screen layer sits behind the card and closes the panel on any tap
        // outside it. A pinned panel leaves it out, so the canvas stays usable.
        if (!isPinned) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Transparent)
                    .noRippleClickable(onClose)
                    .systemHoverIcon(context)
            )
        }

        // The drag offset is applied after alignment and padding, so it moves the card relative to
        // its anchored spot. The slot is reported only while pinned.
        val cardModifier = Modifier
            .align(alignment)
            .then(paddingModifier)
            .offset { IntOffset(pinnedOffsetX.roundToInt(), pinnedOffsetY.roundToInt()) }
            .then(if (isPinned) Modifier.reportUiSlot(vm, UiPanelSlot.PINNED_COLOR_PANEL) else Modifier)

        val panelShape = RoundedCornerShape(16.dp)
        Column(
            modifier = cardModifier
                .systemHoverIcon(context)
                .width(panelWidth)
                .shadow(16.dp, panelShape, spotColor = Color.Black.copy(alpha = 0.5f))
                .clip(panelShape)
                .evadablePanelSurface(
                    model = vm,
                    slot = UiPanelSlot.PINNED_COLOR_PANEL,
                    shape = panelShape,
                    opacity = opacity,
                    hazeState = hazeState,
                    isPinned = isPinned
                )
                .evadablePanelContent(vm, UiPanelSlot.PINNED_COLOR_PANEL)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}
                )
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Drag limits are 85% of the screen size in pixels in each direction. For example, a
            // 400dp-wide screen at density 2 gives 680px, so the x offset stays within -680 to
            // 680.
            val screenConfig = LocalConfiguration.current
            val screenWidthPx = with(density) { screenConfig.screenWidthDp.dp.toPx() * 0.85f }
            val screenHeightPx = with(density) { screenConfig.screenHeightDp.dp.toPx() * 0.85f }

            // onTogglePin flips the pinned flag and shows a toast for the new state. On unpin it
            // also resets the offset, so the panel goes back to its anchored place.
            ColorPanelHeader(
                activeTab = vm.colorPanelTab,
                brushColor = vm.brushColor,
                secondaryColor = vm.brushSecondaryColor,
                pinningEnabled = vm.panelPinningEnabled,
                isPinned = isPinned,
                onTogglePin = {
                    vm.isColorPanelPinned = !vm.isColorPanelPinned
                    if (!vm.isColorPanelPinned) vm.colorPanelOffset = Offset.Zero
                    Toast.makeText(
                        context,
                        context.getString(
                            if (vm.isColorPanelPinned) R.string.color_pin_hint
                            else R.string.color_unpin_hint
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                },
                onClose = onClose,
                onSwapColors = {
                    try {
                        // Before swapping, h, s, b are loaded from the secondary colour, which is
                        // about to become the brush colour. The memo is cleared so the sync effect
                        // after the swap reads the new brush colour again.
                        val rgbInt = android.graphics.Color.parseColor(vm.brushSecondaryColor)
                        val hsbData = rgbToHsvModel(rgbInt, vm.colorModel)
                        h = hsbData[0]
                        s = hsbData[1]
                        b = hsbData[2]
                    } catch (e: Exception) {}
                    lastSelfUpdatedHex = "" // 对颜色交换也保持重读
                    vm.swapColors()
                },
                onDragHandle = { delta ->
                    val cur = vm.colorPanelOffset
                    val curX = cur.x
                    val curY = cur.y
                    val newX = (curX + delta.x).coerceIn(-screenWidthPx, screenWidthPx)
                    val newY = (curY + delta.y).coerceIn(-screenHeightPx, screenHeightPx)
                    vm.colorPanelOffset = Offset(newX, newY)
                },
                onColorDropStart = onColorDropStart,
                onColorDropMove = onColorDropMove,
                onColorDropEnd = onColorDropEnd,
                onColorDropCancel = onColorDropCancel
            )

            Spacer(Modifier.height(8.dp))

            Box(modifier = Modifier.fillMaxWidth()) {
                // The tab change runs a 110ms fade-in together with a 70ms fade-out. Each page
                // gets the shared h, s, b plus callbacks that update the local value first and
                // then push the hex.
                AnimatedContent(
                    targetState = vm.colorPanelTab,
                    transitionSpec = {
                        fadeIn(animationSpec = tween(110, easing = FastOutSlowInEasing))
                            .togetherWith(fadeOut(animationSpec = tween(70)))
                    },
                    label = "ColorPanelTabAnimation"
                ) { tabIndex ->
                    when (tabIndex) {
                        // The callbacks set hue, saturation and brightness together, saturation
                        // alone, brightness alone, then begin and end interaction.
                        0 -> WheelColorPage(
                            vm, h, s, b,
                            { nh -> h = nh; onHsbChange(nh, s, b) },
                            { ns, nb -> s = ns; b = nb; onHsbChange(h, ns, nb) },
                            { ns -> s = ns; onHsbChange(h, ns, b) },
                            { nb -> b = nb; onHsbChange(h, s, nb) },
                            { isInteracting = true },
                            { isInteracting = false }
                        )
                        // Like the wheel page, except it has no separate saturation or brightness
                        // callbacks.
                        1 -> SquareHsbColorPage(
                            vm, h, s, b,
                            { nh -> h = nh; onHsbChange(nh, s, b) },
                            { ns, nb -> s = ns; b = nb; onHsbChange(h, ns, nb) },
                            { isInteracting = true },
                            { isInteracting = false }
                        )
                        2 -> ColorHarmonyPage(
                            vm, h, s, b,
                            { nh -> h = nh; onHsbChange(nh, s, b) },
                            { ns, nb -> s = ns; b = nb; onHsbChange(h, ns, nb) },
                            { ns -> s = ns; onHsbChange(h, ns, b) },
                            { nb -> b = nb; onHsbChange(h, s, nb) },
                            { isInteracting = true },
                            { isInteracting = false }
                        )
                        // Palette picks write the hex to the view model directly, without setting
                        // the memo. The sync effect then rebuilds h, s, b from that hex.
                        3 -> PalettesPage(vm) { hex ->
                            updateBrushColor(vm, hex)
                        }
                        // The numeric sliders report all three values in one callback, so any one
                        // slider change is pushed as a single hex.
                        4 -> SlidersNumericPage(
                            vm, h, s, b,
                            { nh, ns, nb -> h = nh; s = ns; b = nb; onHsbChange(nh, ns, nb) },
                            { isInteracting = true },
                            { isInteracting = false }
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // 底部 5 向图标切换 Tab
            ColorPanelBottomTabs(
                selectedTab = vm.colorPanelTab,
                onTabSelect = { index ->
                    if (index == 2 && vm.colorPanelTab != 2) {
                        // 初次切进色彩和协，自动初始化并同步当前正在绘图的颜色为基础色
                        vm.updateColorSphereBaseHex(vm.brushColor)
                    }
                    vm.updateColorPanelTab(index)
                }
            )
        }
    }
}

/**
 * Lays out the drag handle, the title and pin button on the left, and the colour swatch and close
 * button on the right. It is stateless and reports every action through the callbacks.
 */
@Composable
private fun ColorPanelHeader(
    activeTab: Int,
    brushColor: String,
    secondaryColor: String,
    pinningEnabled: Boolean = false,
    isPinned: Boolean,
    onTogglePin: () -> Unit,
    onClose: () -> Unit,
    onSwapColors: () -> Unit,
    onDragHandle: (Offset) -> Unit,
    onColorDropStart: ((Offset) -> Unit)? = null,
    onColorDropMove: ((Offset) -> Unit)? = null,
    onColorDropEnd: ((Offset) -> Unit)? = null,
    onColorDropCancel: (() -> Unit)? = null
) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        if (pinningEnabled) {
            // The drag handle exists only while pinning is enabled. It sends raw drag deltas, and
            // ColorPanel clamps and stores them.
            DragPillHandle(onDragHandle, Modifier.align(Alignment.TopCenter))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Indices 0 to 3 map to their own titles. Index 4, and any other value, shows the
                // slider title.
                val tabTitle = stringResource(
                    when (activeTab) {
                        0 -> R.string.color_tab_wheel
                        1 -> R.string.color_tab_square
                        2 -> R.string.color_tab_harmony
                        3 -> R.string.color_tab_palette
                        else -> R.string.color_tab_slider
                    }
                )
                Text(
                    text = tabTitle,
                    color = morandi.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                if (pinningEnabled) {
                    PinButton(isPinned, onTogglePin)
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The swatch area is given the swap action and the four drop callbacks through
                // tapOrDragGesture.
                Box(
                    modifier = Modifier
                        .size(34.dp, 24.dp)
                        .tapOrDragGesture(onSwapColors, onColorDropStart, onColorDropMove, onColorDropEnd, onColorDropCancel),
                    contentAlignment = Alignment.Center
                ) {
                    // The secondary square is drawn first at the bottom-right. The primary square
                    // is drawn after it at the top-left, so the primary sits on top where the two
                    // 18dp squares overlap inside the 34 by 24dp box.
                    Box(
                        Modifier
                            .size(18.dp)
                            .align(Alignment.BottomEnd)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(android.graphics.Color.parseColor(secondaryColor)))
                    )
                    Box(
                        Modifier
                            .size(18.dp)
                            .align(Alignment.TopStart)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(android.graphics.Color.parseColor(brushColor)))
                    )
                }
                // A pinned panel has no scrim to close it, so it shows its own close button
                // instead.
                if (isPinned) {
                    PanelCloseButton(onClose)
                }
            }
        }
    }
}

/**
 * Five buttons in fixed order pass indices 0 to 4. These must match the branches in ColorPanel's
 * tab switch and in the header title.
 */
@Composable
private fun ColorPanelBottomTabs(
    selectedTab: Int,
    onTabSelect: (Int) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(morandi.panelHi),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically
    ) {
        BottomTabButton(
            selected = selectedTab == 0,
            onClick = { onTabSelect(0) },
            iconContent = { tint ->
                Icon(Lucide.CircleDashed, contentDescription = "Wheel", modifier = Modifier.size(16.dp), tint = tint)
            }
        )
        BottomTabButton(
            selected = selectedTab == 1,
            onClick = { onTabSelect(1) },
            iconContent = { tint ->
                Icon(Lucide.Square, contentDescription = "Square", modifier = Modifier.size(16.dp), tint = tint)
            }
        )
        BottomTabButton(
            selected = selectedTab == 2,
            onClick = { onTabSelect(2) },
            iconContent = { tint ->
                Icon(Lucide.Component, contentDescription = "Harmony", modifier = Modifier.size(16.dp), tint = tint)
            }
        )
        BottomTabButton(
            selected = selectedTab == 3,
            onClick = { onTabSelect(3) },
            iconContent = { tint ->
                Icon(Lucide.Palette, contentDescription = "Palette", modifier = Modifier.size(16.dp), tint = tint)
            }
        )
        BottomTabButton(
            selected = selectedTab == 4,
            onClick = { onTabSelect(4) },
            iconContent = { tint ->
                Icon(Lucide.Sliders, contentDescription = "Slider", modifier = Modifier.size(16.dp), tint = tint)
            }
        )
    }
}

/**
 * Selection is shown by a translucent accent background, and the tint is passed into iconContent
 * so each caller's icon follows the state.
 */
@Composable
private fun BottomTabButton(
    selected: Boolean,
    onClick: () -> Unit,
    iconContent: @Composable (Color) -> Unit
) {
    Box(
        modifier = Modifier
            .size(44.dp, 28.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) morandi.accent.copy(alpha = 0.25f) else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Selected icons use the accent colour, and the others use the theme's normal icon colour.
        iconContent(if (selected) morandi.accent else morandi.icon)
    }
}
