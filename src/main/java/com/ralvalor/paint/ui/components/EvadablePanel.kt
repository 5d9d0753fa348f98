package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.UiPanelOcclusionTracker
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.theme.Glass
import com.ralvalor.paint.ui.theme.glassBorder
import com.ralvalor.paint.ui.theme.morandi
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeChild
import java.util.WeakHashMap

/** Reports this element's bounds as [slot] to the view model's occlusion tracker; nothing without both. */
fun Modifier.reportUiSlot(vm: PaintViewModel?, slot: UiPanelSlot?): Modifier =
    if (vm == null || slot == null) this else composed { uiSlot(vm, slot, LocalDensity.current.density) }

/** Snapshot copies of each tracker's evaded mask, kept current through its change hook. */
private val evadedMasks = WeakHashMap<UiPanelOcclusionTracker, MutableIntState>()

private fun evadedMaskOf(tracker: UiPanelOcclusionTracker): MutableIntState = evadedMasks.getOrPut(tracker) {
    val state = mutableIntStateOf(tracker.evadedMask)
    val previous = tracker.onChanged
    tracker.onChanged = {
        previous?.invoke()
        state.intValue = tracker.evadedMask
    }
    state
}

/**
 * Panel background: frosted glass when blur is on and [hazeState] is given, else the panel colour
 * at [opacity] (also spelled [alpha]). While a pinned panel's [slot] is evaded by a stroke, the
 * whole panel fades to half ([EvadeAlphaAnimator]).
 */
fun Modifier.evadablePanelSurface(
    model: PaintViewModel,
    slot: UiPanelSlot,
    shape: Shape,
    alpha: Float = 1f,
    opacity: Float = alpha,
    hazeState: HazeState? = null,
    isPinned: Boolean = true,
): Modifier = composed {
    val evadeAlpha = remember { Animatable(1f) }
    val mask = remember(model) { evadedMaskOf(model.panelOcclusion) }
    val evading = isPinned && (mask.intValue and slot.bit) != 0
    LaunchedEffect(evading) { EvadeAlphaAnimator(evadeAlpha, evading).animate() }
    graphicsLayer { this.alpha = evadeAlpha.value }
        .then(
            if (model.blurBackground && hazeState != null) Modifier.hazeChild(hazeState, Glass.popupStyle(opacity))
            else Modifier.background(morandi.panel.copy(alpha = opacity), shape)
        )
        .glassBorder(shape)
}

/** Keeps the panel's content from reacting to touches while a stroke is being drawn. */
fun Modifier.evadablePanelContent(vm: PaintViewModel, slot: UiPanelSlot): Modifier =
    pointerInput(vm, slot) {
        awaitPointerEventScope { with(EvadablePanelPointerHandler(vm)) { run() } }
    }
