/*
 * Shows a floating settings card over a full-screen transparent layer, and closes the card when
 * the user taps outside it. The card holds three capsule tabs: canvas, export and settings. A tab
 * can be picked by the user or requested through the view model's `targetSettingsTab`, and that
 * request is cleared once it has been applied. The card's corner and margins follow the floating
 * top bar's edge and alignment when floating UI is enabled; otherwise they follow left-hand mode.
 * Each tab page gets the view model and `onClose`, and only the canvas page also gets
 * `onOpenFilters`.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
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
import com.ralvalor.paint.ui.components.noRippleClickable
import com.ralvalor.paint.ui.painting.ExportTabPage
import com.ralvalor.paint.ui.painting.canvas.CanvasTabPage
import com.ralvalor.paint.ui.theme.Glass
import com.ralvalor.paint.ui.theme.morandi
import com.ralvalor.paint.ui.theme.systemHoverIcon
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeChild

/**
 * Hosts the panel; the caller's `modifier` goes on the outer full-screen Box, not on the card.
 */
@Composable
fun SettingsPanel(
    vm: PaintViewModel, onClose: () -> Unit, onResetView: () -> Unit = {},
    modifier: Modifier = Modifier, opacity: Float = 1f, hazeState: HazeState? = null,
    onOpenFilters: ((List<Int>) -> Unit)? = null
) {
    val context = LocalContext.current
    val targetTab = vm.targetSettingsTab
    // Any other value, including null or "CANVAS", starts on the canvas tab. `remember` keeps only
    // the value seen on first composition, so later requests arrive through the effect below.
    val initialTab = if (targetTab == "EXPORT") SettingsTab.EXPORT else if (targetTab == "SETTINGS") SettingsTab.SETTINGS else SettingsTab.CANVAS
    var currentTab by remember { mutableStateOf(initialTab) }
    
    // 每次目标 Tab 发生变化时，自动切换到对应的选项卡
    LaunchedEffect(vm.targetSettingsTab) {
        // A value that matches none of these branches leaves the current tab unchanged.
        when (vm.targetSettingsTab) {
            "EXPORT" -> currentTab = SettingsTab.EXPORT
            "CANVAS" -> currentTab = SettingsTab.CANVAS
            "SETTINGS" -> currentTab = SettingsTab.SETTINGS
        }
        // Clearing the request means asking for the same tab again later is seen as a new key, so
        // the effect runs again and switches back even after the user has changed tabs by hand.
        vm.targetSettingsTab = null
    }

    // 全屏尺寸的 Box，用于承载遮罩和动态浮动定位
    Box(modifier.fillMaxSize().background(Color.Transparent).systemHoverIcon(context).noRippleClickable { onClose() }) {
        // 浮动卡片面板
        val panelAlignment: Alignment
        // Padding placed between the screen edge and the card, chosen together with
        // `panelAlignment`.
        val panelInsets: Modifier
        if (vm.floatingUiConfig.enabled) {
            // Margin that keeps the card off the top bar's own edge, taken from the config for the
            // bar's current position.
            val inward = vm.floatingUiConfig.popupInwardMarginDp(vm.floatingUiConfig.topBarPosition).dp
            // For TOP and BOTTOM edges, START/END mean left/right; for LEFT and RIGHT edges they
            // mean top/bottom. For example, RIGHT with END places the card at BottomEnd.
            panelAlignment = when (vm.floatingUiConfig.topBarPosition.edge) {
                PanelEdge.TOP -> when (vm.floatingUiConfig.topBarPosition.alignment) {
                    PanelAlignment.START -> Alignment.TopStart
                    PanelAlignment.CENTER -> Alignment.TopCenter
                    PanelAlignment.END -> Alignment.TopEnd
                }
                PanelEdge.BOTTOM -> when (vm.floatingUiConfig.topBarPosition.alignment) {
                    PanelAlignment.START -> Alignment.BottomStart
                    PanelAlignment.CENTER -> Alignment.BottomCenter
                    PanelAlignment.END -> Alignment.BottomEnd
                }
                PanelEdge.LEFT -> when (vm.floatingUiConfig.topBarPosition.alignment) {
                    PanelAlignment.START -> Alignment.TopStart
                    PanelAlignment.CENTER -> Alignment.CenterStart
                    PanelAlignment.END -> Alignment.BottomStart
                }
                PanelEdge.RIGHT -> when (vm.floatingUiConfig.topBarPosition.alignment) {
                    PanelAlignment.START -> Alignment.TopEnd
                    PanelAlignment.CENTER -> Alignment.CenterEnd
                    PanelAlignment.END -> Alignment.BottomEnd
                }
            }
            // The inward margin goes on the bar's edge, and 16 dp goes on the side the card is
            // aligned to. CENTER adds no cross-axis padding; for example, LEFT with CENTER gives
            // only `start = inward`.
            panelInsets = when (vm.floatingUiConfig.topBarPosition.edge) {
                PanelEdge.TOP -> when (vm.floatingUiConfig.topBarPosition.alignment) {
                    PanelAlignment.START -> Modifier.padding(start = 16.dp, top = inward)
                    PanelAlignment.CENTER -> Modifier.padding(top = inward)
                    PanelAlignment.END -> Modifier.padding(end = 16.dp, top = inward)
                }
                PanelEdge.BOTTOM -> when (vm.floatingUiConfig.topBarPosition.alignment) {
                    PanelAlignment.START -> Modifier.padding(start = 16.dp, bottom = inward)
                    PanelAlignment.CENTER -> Modifier.padding(bottom = inward)
                    PanelAlignment.END -> Modifier.padding(end = 16.dp, bottom = inward)
                }
                PanelEdge.LEFT -> when (vm.floatingUiConfig.topBarPosition.alignment) {
                    PanelAlignment.START -> Modifier.padding(start = inward, top = 16.dp)
                    PanelAlignment.CENTER -> Modifier.padding(start = inward)
                    PanelAlignment.END -> Modifier.padding(start = inward, bottom = 16.dp)
                }
                PanelEdge.RIGHT -> when (vm.floatingUiConfig.topBarPosition.alignment) {
                    PanelAlignment.START -> Modifier.padding(end = inward, top = 16.dp)
                    PanelAlignment.CENTER -> Modifier.padding(end = inward)
                    PanelAlignment.END -> Modifier.padding(end = inward, bottom = 16.dp)
                }
            }
        } else {
            // Without floating UI, the card sits in the top corner on the user's hand side.
            panelAlignment = if (vm.leftHandMode) Alignment.TopStart else Alignment.TopEnd
            // The 8 dp side gap is only on the aligned side, and the 44 dp top offset applies in
            // both modes.
            panelInsets = Modifier.padding(start = if (vm.leftHandMode) 8.dp else 0.dp, top = 44.dp, end = if (vm.leftHandMode) 0.dp else 8.dp, bottom = 16.dp)
        }
        // Used below to cap the card height so that it fits on screen.
        val screenHeightDp = LocalConfiguration.current.screenHeightDp

        // The empty no-indication `clickable` near the end of this chain absorbs taps inside the
        // card, so they do not reach the outer Box, which would close the panel.
        Column(
            Modifier.systemHoverIcon(context).align(panelAlignment).then(panelInsets).width(350.dp)
                .heightIn(max = (screenHeightDp - 60).coerceAtLeast(240).dp)
                .shadow(
                    elevation = 16.dp,
                    shape = RoundedCornerShape(16.dp),
                    spotColor = Color.Black.copy(alpha = 0.45f)
                )
                .clip(RoundedCornerShape(16.dp))
                // 模糊效果
                .then(
                    if (vm.blurBackground && hazeState != null) {
                        // An opacity of 0.99 or more is replaced by 0.92 for the haze style, and
                        // lower values pass through. For example, 1.0 becomes 0.92 and 0.7 stays
                        // 0.7.
                        Modifier.hazeChild(hazeState, Glass.popupStyle(if (opacity >= 0.99f) 0.92f else opacity))
                    } else {
                        // Used when blur is off or no `HazeState` was supplied; the panel colour
                        // takes the raw opacity.
                        Modifier.background(morandi.panel.copy(alpha = opacity))
                    }
                )
                .padding(12.dp)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
        ) {
            // ── 顶部胶囊式 Tab ──
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(morandi.panelHi.copy(alpha = 0.5f))
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 画布 Tab
                TabCapsuleItem(
                    icon = R.drawable.ic_canvas_tab,
                    label = stringResource(R.string.panel_tab_canvas),
                    isSelected = currentTab == SettingsTab.CANVAS,
                    onClick = { currentTab = SettingsTab.CANVAS },
                    modifier = Modifier.weight(1f)
                )
                // 导出 Tab
                TabCapsuleItem(
                    icon = R.drawable.ic_export_tab,
                    label = stringResource(R.string.panel_tab_export),
                    isSelected = currentTab == SettingsTab.EXPORT,
                    onClick = { currentTab = SettingsTab.EXPORT },
                    modifier = Modifier.weight(1f)
                )
                // 设置 Tab
                TabCapsuleItem(
                    icon = R.drawable.ic_settings,
                    label = stringResource(R.string.panel_tab_settings),
                    isSelected = currentTab == SettingsTab.SETTINGS,
                    onClick = { currentTab = SettingsTab.SETTINGS },
                    modifier = Modifier.weight(1f)
                )
            }
            // Gap between the tab strip and the page content.
            Spacer(Modifier.height(10.dp))

            // `weight(1f, fill = false)` lets the page shrink to fit under the height cap without
            // stretching short pages to full height. For example, on an 800 dp screen the card is
            // capped at 740 dp, and on a 280 dp screen it falls back to 240 dp. The new page fades
            // in over 180 ms while the old one fades out over 120 ms, both at once.
            AnimatedContent(
                targetState = currentTab,
                label = "SettingsTabTransition",
                modifier = Modifier.weight(1f, fill = false),
                transitionSpec = {
                    fadeIn(animationSpec = tween(180, easing = FastOutSlowInEasing)) togetherWith
                        fadeOut(animationSpec = tween(120))
                }
            ) { tab ->
                when (tab) {
                    // Only the canvas page receives the filter callback, and it may be null.
                    SettingsTab.CANVAS -> CanvasTabPage(vm, onClose, onOpenFilters)
                    // Each page is given `onClose` so it can dismiss the whole panel itself.
                    SettingsTab.EXPORT -> ExportTabPage(vm, onClose)
                    // This page is defined elsewhere in this package.
                    SettingsTab.SETTINGS -> SettingsTabPage(vm, onClose)
                }
            }
        }
    }
}

/**
 * One capsule button in the tab strip. The selected flag switches its background, icon tint, text
 * colour and font weight together.
 */
@Composable
private fun TabCapsuleItem(
    icon: Int, label: String, isSelected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier
) {
    // The caller's weight modifier comes first, so the three capsules split the strip width
    // equally. The clip comes before the background, so the selected fill is rounded.
    Row(
        modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (isSelected) morandi.panel else Color.Transparent)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label doubles as the icon's content description.
        Icon(
            painterResource(icon),
            contentDescription = label,
            Modifier.size(16.dp),
            tint = if (isSelected) morandi.accent else morandi.subText
        )
        // Fixed gap between the icon and the label.
        Spacer(Modifier.width(5.dp))
        // Unselected tabs use the sub-text colour for both the icon and the label.
        Text(
            label,
            color = if (isSelected) morandi.text else morandi.subText,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
