/*
 * Decides where and when the painting screen's floating windows appear: the reference window and
 * the action, brush, colour, OKLCH and layer quick windows. A screen-size effect tells the view
 * model about orientation and size changes so it can remap saved window layout. One effect per
 * window centres that window on screen the first time it opens without a saved position, then
 * records the open flag for the next comparison. Each window is then drawn inside an animated
 * fade-and-scale wrapper, and each close callback clears the open flag and persists that window's
 * state.
 */
package com.ralvalor.paint.ui.painting

import android.content.res.Configuration
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.handleOrientationChange
import com.ralvalor.paint.core.persistQuickActionsState
import com.ralvalor.paint.core.persistQuickColorState
import com.ralvalor.paint.core.persistQuickLayerState
import com.ralvalor.paint.core.persistQuickOklchState
import com.ralvalor.paint.core.persistReferenceState
import com.ralvalor.paint.ui.painting.quickaction.QuickActionWindow
import com.ralvalor.paint.ui.painting.quickbrush.QuickBrushWindow
import com.ralvalor.paint.ui.painting.quickcolor.QuickColorWindow
import com.ralvalor.paint.ui.painting.quicklayer.QuickLayerWindow
import com.ralvalor.paint.ui.painting.quickoklch.QuickOklchWindow
import com.ralvalor.paint.ui.theme.Motion
import dev.chrisbanes.haze.HazeState

/**
 * Must be called inside a Box, since it is a BoxScope extension and the windows are layered as the
 * box's children by zIndex.
 */
@Composable
fun BoxScope.PaintingQuickWindows(
    vm: PaintViewModel,
    hazeState: HazeState,
    onOpenFullLayerPanel: () -> Unit,
    onOpenLayerDetails: (Long) -> Unit,
) {
    val density = LocalDensity.current

    // ── Screen dimensions (px) ────────────────────────────────────────────────
    val configuration = LocalConfiguration.current
    // Screen size in pixels is dp times density, so 411 dp at density 2.625 gives about 1078.9 px;
    // the centring and orientation code below all work in these pixels.
    val screenW = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenH = with(density) { configuration.screenHeightDp.dp.toPx() }
    // When the platform reports an undefined orientation, the shape of the screen decides instead,
    // so 2000 by 1200 px counts as landscape.
    val isLandscape =
        configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ||
            (configuration.orientation == Configuration.ORIENTATION_UNDEFINED && screenW > screenH)

    // These remembered values let the effect below tell the first measurement apart from later
    // resizes, and skip calls when nothing has changed.
    val isInitialLaunch = remember { mutableStateOf(true) }
    val lastScreenW = remember { mutableFloatStateOf(screenW) }
    val lastScreenH = remember { mutableFloatStateOf(screenH) }

    // ── State restoration and layout mapping ──────────────────────────────────
    LaunchedEffect(screenW, screenH, isLandscape) {
        // A zero or negative size is ignored without clearing the first-launch flag, so the first
        // valid measurement is still treated as the initial one.
        if (screenW <= 0f || screenH <= 0f) return@LaunchedEffect
        if (isInitialLaunch.value) {
            isInitialLaunch.value = false
            lastScreenW.floatValue = screenW
            lastScreenH.floatValue = screenH
            // On first launch the view model is only remapped when its stored landscape mode
            // disagrees with the real orientation, so restored window positions are kept when the
            // device has not rotated.
            if (isLandscape != vm.isLandscapeMode) {
                vm.handleOrientationChange(isLandscape, screenW, screenH, density.density)
            }
        } else if (screenW != lastScreenW.floatValue || screenH != lastScreenH.floatValue || isLandscape != vm.isLandscapeMode) {
            // Later runs remap whenever the width, the height or the orientation mismatch changes,
            // and store the new size first so a repeat run with the same values does nothing.
            lastScreenW.floatValue = screenW
            lastScreenH.floatValue = screenH
            vm.handleOrientationChange(isLandscape, screenW, screenH, density.density)
        }
    }

    // ── Reference window ──────────────────────────────────────────────────────
    LaunchedEffect(vm.referenceWindowOpen) {
        // Centring happens only on a closed-to-open change, judged against the view model's
        // was-open flag. Because that flag lives in the view model, re-entering composition with
        // the window already open does not move it.
        if (vm.referenceWindowOpen && !vm.referenceWindowWasOpen) {
            // A negative coordinate marks a window that has never been placed; any saved position
            // with both coordinates at zero or above is kept.
            if (vm.referenceWindowX < 0f || vm.referenceWindowY < 0f) {
                // The reference window's size is treated as dp and converted, unlike the quick
                // windows below, whose stored sizes are used as pixels.
                val wPx = with(density) { vm.referenceWindowWidth.dp.toPx() }
                val hPx = with(density) { vm.referenceWindowHeight.dp.toPx() }
                // Centred on the screen and clamped at zero, so a window wider or taller than the
                // screen starts at the left or top edge rather than off screen.
                vm.referenceWindowX = ((screenW - wPx) / 2f).coerceAtLeast(0f)
                vm.referenceWindowY = ((screenH - hPx) / 2f).coerceAtLeast(0f)
            }
        }
        // Runs on both opening and closing, so the next open is again compared with the right
        // previous state.
        vm.referenceWindowWasOpen = vm.referenceWindowOpen
    }

    // ── Quick Actions window ──────────────────────────────────────────────────
    LaunchedEffect(vm.quickActionWindowOpen) {
        if (vm.quickActionWindowOpen && !vm.quickActionWindowWasOpen) {
            if (vm.quickActionWindowX < 0f || vm.quickActionWindowY < 0f) {
                // The stored size is used when positive; otherwise a fallback of 200 by 160 dp is
                // used. At density 2.625 on a 1080 px wide screen, the 525 px width gives X =
                // (1080 - 525) / 2 = 277.5.
                val wPx = if (vm.quickActionWindowWidth > 0f) vm.quickActionWindowWidth else with(density) { 200f.dp.toPx() }
                val hPx = if (vm.quickActionWindowHeight > 0f) vm.quickActionWindowHeight else with(density) { 160f.dp.toPx() }
                vm.quickActionWindowX = ((screenW - wPx) / 2f).coerceAtLeast(0f)
                vm.quickActionWindowY = ((screenH - hPx) / 2f).coerceAtLeast(0f)
                // The computed position is saved at once, so the window is not recentred the next
                // time it opens.
                vm.persistQuickActionsState()
            }
        }
        vm.quickActionWindowWasOpen = vm.quickActionWindowOpen
    }

    // ── Quick Brush window ────────────────────────────────────────────────────
    LaunchedEffect(vm.quickBrushWindowOpen) {
        if (vm.quickBrushWindowOpen && !vm.quickBrushWindowWasOpen) {
            if (vm.quickBrushWindowX < 0f || vm.quickBrushWindowY < 0f) {
                // Same centring rule as the actions window, with a 240 by 54 dp fallback size.
                val wPx = if (vm.quickBrushWindowWidth > 0f) vm.quickBrushWindowWidth
                    else with(density) { 240f.dp.toPx() }
                val hPx = if (vm.quickBrushWindowHeight > 0f) vm.quickBrushWindowHeight
                    else with(density) { 54f.dp.toPx() }
                vm.quickBrushWindowX = ((screenW - wPx) / 2f).coerceAtLeast(0f)
                vm.quickBrushWindowY = ((screenH - hPx) / 2f).coerceAtLeast(0f)
                vm.persistQuickBrushState()
            }
        }
        vm.quickBrushWindowWasOpen = vm.quickBrushWindowOpen
    }

    // ── Quick Color window ────────────────────────────────────────────────────
    LaunchedEffect(vm.quickColorWindowOpen) {
        if (vm.quickColorWindowOpen && !vm.quickColorWindowWasOpen) {
            if (vm.quickColorWindowX < 0f || vm.quickColorWindowY < 0f) {
                // Same centring rule, with a 212 by 272 dp fallback size.
                val wPx = if (vm.quickColorWindowWidth > 0f) vm.quickColorWindowWidth else with(density) { 212f.dp.toPx() }
                val hPx = if (vm.quickColorWindowHeight > 0f) vm.quickColorWindowHeight else with(density) { 272f.dp.toPx() }
                vm.quickColorWindowX = ((screenW - wPx) / 2f).coerceAtLeast(0f)
                vm.quickColorWindowY = ((screenH - hPx) / 2f).coerceAtLeast(0f)
                vm.persistQuickColorState()
            }
        }
        vm.quickColorWindowWasOpen = vm.quickColorWindowOpen
    }

    // ── Quick OKLCH window ────────────────────────────────────────────────────
    LaunchedEffect(vm.quickOklchWindowOpen) {
        if (vm.quickOklchWindowOpen && !vm.quickOklchWindowWasOpen) {
            if (vm.quickOklchWindowX < 0f || vm.quickOklchWindowY < 0f) {
                // Same centring rule, with a 244 by 330 dp fallback size.
                val wPx = if (vm.quickOklchWindowWidth > 0f) vm.quickOklchWindowWidth else with(density) { 244f.dp.toPx() }
                val hPx = if (vm.quickOklchWindowHeight > 0f) vm.quickOklchWindowHeight else with(density) { 330f.dp.toPx() }
                vm.quickOklchWindowX = ((screenW - wPx) / 2f).coerceAtLeast(0f)
                vm.quickOklchWindowY = ((screenH - hPx) / 2f).coerceAtLeast(0f)
                vm.persistQuickOklchState()
            }
        }
        vm.quickOklchWindowWasOpen = vm.quickOklchWindowOpen
    }

    // ── Quick Layer window ────────────────────────────────────────────────────
    LaunchedEffect(vm.quickLayerWindowOpen) {
        if (vm.quickLayerWindowOpen && !vm.quickLayerWindowWasOpen) {
            if (vm.quickLayerWindowX < 0f || vm.quickLayerWindowY < 0f) {
                // Same centring rule, with a 156 by 290 dp fallback size.
                val wPx = if (vm.quickLayerWindowWidth > 0f) vm.quickLayerWindowWidth
                    else with(density) { 156f.dp.toPx() }
                val hPx = if (vm.quickLayerWindowHeight > 0f) vm.quickLayerWindowHeight
                    else with(density) { 290f.dp.toPx() }
                vm.quickLayerWindowX = ((screenW - wPx) / 2f).coerceAtLeast(0f)
                vm.quickLayerWindowY = ((screenH - hPx) / 2f).coerceAtLeast(0f)
                vm.persistQuickLayerState()
            }
        }
        vm.quickLayerWindowWasOpen = vm.quickLayerWindowOpen
    }

    // ── Render all floating windows ───────────────────────────────────────────
    AnimatedVisibility(
        visible = vm.referenceWindowOpen,
        modifier = Modifier.zIndex(70f),
        enter = fadeIn(Motion.enterSpring()) + scaleIn(Motion.enterSpring(), initialScale = 0.92f),
        exit = fadeOut(Motion.exitTween(150)) + scaleOut(Motion.exitTween(150), targetScale = 0.92f),
    ) {
        // Closing clears the open flag and then persists the reference state, so a reopened window
        // comes back with its saved layout.
        ReferenceWindow(vm, { vm.referenceWindowOpen = false; vm.persistReferenceState() }, hazeState = hazeState, popupOpacity = vm.popupPanelOpacity)
    }

    // The zIndex values rise from 70 for the reference window to 78 for the layer window, fixing
    // which window draws on top when they overlap, whatever order they were opened in.
    AnimatedVisibility(
        visible = vm.quickActionWindowOpen,
        modifier = Modifier.zIndex(75f),
        enter = fadeIn(Motion.enterSpring()) + scaleIn(Motion.enterSpring(), initialScale = 0.92f),
        exit = fadeOut(Motion.exitTween(150)) + scaleOut(Motion.exitTween(150), targetScale = 0.92f),
    ) {
        // This and the other quick windows share one enter spring and one 150 ms exit at scale
        // 0.92; the close callback sets the open flag to false, which starts the exit animation.
        QuickActionWindow(
            model = vm,
            hazeState = hazeState,
            popupOpacity = vm.popupPanelOpacity,
            onClose = {
                vm.quickActionWindowOpen = false
                vm.persistQuickActionsState()
            }
        )
    }

    // Sits above the actions window and below the colour window.
    AnimatedVisibility(
        visible = vm.quickBrushWindowOpen,
        modifier = Modifier.zIndex(76f),
        enter = fadeIn(Motion.enterSpring()) + scaleIn(Motion.enterSpring(), initialScale = 0.92f),
        exit = fadeOut(Motion.exitTween(150)) + scaleOut(Motion.exitTween(150), targetScale = 0.92f),
    ) {
        QuickBrushWindow(
            model = vm,
            hazeState = hazeState,
            popupOpacity = vm.popupPanelOpacity,
            onClose = {
                vm.quickBrushWindowOpen = false
                vm.persistQuickBrushState()
            },
        )
    }

    // Sits above the brush window and below the OKLCH window.
    AnimatedVisibility(
        visible = vm.quickColorWindowOpen,
        modifier = Modifier.zIndex(77f),
        enter = fadeIn(Motion.enterSpring()) + scaleIn(Motion.enterSpring(), initialScale = 0.92f),
        exit = fadeOut(Motion.exitTween(150)) + scaleOut(Motion.exitTween(150), targetScale = 0.92f),
    ) {
        QuickColorWindow(
            model = vm,
            hazeState = hazeState,
            popupOpacity = vm.popupPanelOpacity,
            onClose = {
                vm.quickColorWindowOpen = false
                vm.persistQuickColorState()
            },
        )
    }

    // 77.5 places this window between the colour window at 77 and the layer window at 78.
    AnimatedVisibility(
        visible = vm.quickOklchWindowOpen,
        modifier = Modifier.zIndex(77.5f),
        enter = fadeIn(Motion.enterSpring()) + scaleIn(Motion.enterSpring(), initialScale = 0.92f),
        exit = fadeOut(Motion.exitTween(150)) + scaleOut(Motion.exitTween(150), targetScale = 0.92f),
    ) {
        QuickOklchWindow(
            model = vm,
            onClose = {
                vm.quickOklchWindowOpen = false
                vm.persistQuickOklchState()
            },
            hazeState = hazeState,
            popupOpacity = vm.popupPanelOpacity,
        )
    }

    AnimatedVisibility(
        visible = vm.quickLayerWindowOpen,
        modifier = Modifier.zIndex(78f),
        enter = fadeIn(Motion.enterSpring()) + scaleIn(Motion.enterSpring(), initialScale = 0.92f),
        exit = fadeOut(Motion.exitTween(150)) + scaleOut(Motion.exitTween(150), targetScale = 0.92f),
    ) {
        // The topmost window; its two extra callbacks are passed straight through from the caller,
        // so opening the full layer panel or a layer's details is handled outside this composable.
        QuickLayerWindow(
            vm = vm,
            hazeState = hazeState,
            opacity = vm.popupPanelOpacity,
            onClose = {
                vm.quickLayerWindowOpen = false
                vm.persistQuickLayerState()
            },
            onOpenFullLayerPanel = onOpenFullLayerPanel,
            onOpenLayerDetails = onOpenLayerDetails,
        )
    }
}
