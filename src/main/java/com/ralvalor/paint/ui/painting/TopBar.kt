/*
 * TopBar draws the painting screen's strip of icon buttons, as a Column when vertical and a Row
 * otherwise, with the same buttons in the same order in both. It reads display state from
 * PaintViewModel (left-hand mode, background blur, animation flags, floating configuration) and
 * sends taps either to the caller's callbacks or straight to view-model extensions. Undo and redo
 * default to vm.undo and vm.redo unless the caller passes its own handlers.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.executeQuickAction
import com.ralvalor.paint.core.isQuickActionActivated
import com.ralvalor.paint.core.redo
import com.ralvalor.paint.core.undo
import com.ralvalor.paint.model.QuickAction
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.ReIconButton
import com.ralvalor.paint.ui.components.reportUiSlot
import com.ralvalor.paint.ui.theme.Glass
import com.ralvalor.paint.ui.theme.morandi
import com.ralvalor.paint.ui.theme.systemDefaultPointerIcon

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeChild

@Composable
fun TopBar(modifier: Modifier = Modifier, opacity: Float = 1f,
    vm: PaintViewModel, hazeState: HazeState? = null,
    isFloating: Boolean = false,
    isVertical: Boolean = false,
    onBack: () -> Unit, onRotateCw: () -> Unit,
    onRotateCcw: () -> Unit, onZoomIn: () -> Unit,
    onZoomOut: () -> Unit, onLayers: () -> Unit,
    onSettings: () -> Unit, onGuides: () -> Unit = {},
    onUndo: () -> Unit = { vm.undo() }, onRedo: () -> Unit = { vm.redo() }) {
    val context = LocalContext.current
    // A floating bar rounds every corner, while a docked bar rounds only one bottom corner:
    // bottomEnd in left-hand mode, otherwise bottomStart.
    val shape = if (isFloating) RoundedCornerShape(18.dp) else if (vm.leftHandMode) RoundedCornerShape(bottomEnd = 16.dp) else RoundedCornerShape(bottomStart = 16.dp)
    // Only a floating bar gets a fixed thickness of 36dp across its short axis (width when
    // vertical, height when horizontal); a docked bar takes its size from the caller's modifier.
    val sizeMod = if (isFloating) {
        if (isVertical) Modifier.width(36.dp) else Modifier.height(36.dp)
    } else Modifier
    
    // overrideDescendants = true makes the buttons inside show the system default pointer too,
    // rather than any icon of their own.
    val baseModifier = modifier.then(sizeMod).reportUiSlot(vm, UiPanelSlot.TOP_BAR).pointerHoverIcon(systemDefaultPointerIcon(context), overrideDescendants = true)
    // The shadow is drawn before the clip and with clip = false, so it can fall outside the shape;
    // the later clip then trims the blur or fill to the shape. With blur on and a haze state
    // given, an opacity of 0.99 or more becomes 0.90 in the glass style, so 1f gives 0.90 and 0.6f
    // stays 0.6. Otherwise the panel colour uses the opacity as its alpha. The padding is 2dp
    // across the thin axis and 4dp along it.
    val finalModifier = baseModifier.shadow(
        elevation = 10.dp,
        shape = shape,
        clip = false,
        spotColor = Color.Black.copy(alpha = 0.5f),
    ).clip(shape).then(
        if (vm.blurBackground && hazeState != null) Modifier.hazeChild(state = hazeState, style = Glass.barStyle(if (opacity >= 0.99f) 0.90f else opacity)) else Modifier.background(morandi.panel.copy(alpha = opacity))
    ).padding(horizontal = if (isVertical) 2.dp else 4.dp, vertical = if (isVertical) 4.dp else 2.dp)
    
    // Both branches list the same buttons, so a change to one branch usually has to be made in the
    // other as well.
    if (isVertical) {
        Column(finalModifier, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
            // In a floating vertical bar, 36dp of width minus 2dp padding on each side leaves
            // exactly 32dp, which matches each button's size.
            ReIconButton(R.drawable.ic_undo, stringResource(R.string.common_undo), onUndo, modifier = Modifier.size(32.dp))
            ReIconButton(R.drawable.ic_redo, stringResource(R.string.common_redo), onRedo, modifier = Modifier.size(32.dp))
            if (isFloating) {
                // Only floating bars show the configured quick actions, and each one's highlight
                // is read again from isQuickActionActivated on every recomposition.
                vm.floatingUiConfig.topBarActions.forEach { action ->
                    val active = vm.isQuickActionActivated(action)
                    ReIconButton(action.iconRes, stringResource(action.titleRes), { vm.executeQuickAction(action) }, modifier = Modifier.size(32.dp), active = active)
                }
            }
            // The timeline toggle shows only while animation is enabled and flips panelOpen
            // directly; its label names what the next tap will do.
            if (vm.anim.enabled) {
                ReIconButton(
                    R.drawable.ic_clock,
                    stringResource(if (vm.anim.panelOpen) R.string.anim_collapse_timeline else R.string.anim_expand_timeline),
                    { vm.anim.panelOpen = !vm.anim.panelOpen },
                    modifier = Modifier.size(32.dp),
                    active = vm.anim.panelOpen,
                )
            }
            ReIconButton(R.drawable.ic_layers, stringResource(R.string.layer_title), onLayers, modifier = Modifier.size(32.dp))
            ReIconButton(R.drawable.ic_settings, stringResource(R.string.common_settings), onSettings, modifier = Modifier.size(32.dp))
            ReIconButton(R.drawable.ic_x, stringResource(R.string.common_close), onBack, modifier = Modifier.size(32.dp))
        }
    } else {
        Row(finalModifier, horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            // In a floating horizontal bar, 36dp of height minus 2dp of vertical padding on each
            // side leaves the 32dp each button uses.
            ReIconButton(R.drawable.ic_undo, stringResource(R.string.common_undo), onUndo, modifier = Modifier.size(32.dp))
            ReIconButton(R.drawable.ic_redo, stringResource(R.string.common_redo), onRedo, modifier = Modifier.size(32.dp))
            if (isFloating) {
                vm.floatingUiConfig.topBarActions.forEach { action ->
                    val active = vm.isQuickActionActivated(action)
                    ReIconButton(action.iconRes, stringResource(action.titleRes), { vm.executeQuickAction(action) }, modifier = Modifier.size(32.dp), active = active)
                }
            }
            if (vm.anim.enabled) {
                ReIconButton(
                    R.drawable.ic_clock,
                    stringResource(if (vm.anim.panelOpen) R.string.anim_collapse_timeline else R.string.anim_expand_timeline),
                    { vm.anim.panelOpen = !vm.anim.panelOpen },
                    modifier = Modifier.size(32.dp),
                    active = vm.anim.panelOpen,
                )
            }
            ReIconButton(R.drawable.ic_layers, stringResource(R.string.layer_title), onLayers, modifier = Modifier.size(32.dp))
            ReIconButton(R.drawable.ic_settings, stringResource(R.string.common_settings), onSettings, modifier = Modifier.size(32.dp))
            ReIconButton(R.drawable.ic_x, stringResource(R.string.common_close), onBack, modifier = Modifier.size(32.dp))
        }
    }
}
