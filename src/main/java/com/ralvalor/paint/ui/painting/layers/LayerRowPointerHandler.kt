/*
 * Routes a layer row's pointer input down one of two gesture paths, chosen by isBg. Background
 * rows use Compose tap detection: each press goes to a handler built by layerRowBackgroundPress
 * with the row's interaction source, and a finished tap calls onClick. Other rows hand every
 * gesture to layerRowGesture, along with the reveal animation, the drag and select callbacks, the
 * pixel thresholds and the shared rowLeft and rowTop state. All inputs are read-only values
 * captured at construction, so revealed and layer stay as they were when the handler was built.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.ViewConfiguration

import com.ralvalor.paint.core.PaintViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * The background path reads only coroutineScope, rowInteraction and onClick; every other parameter
 * is used only by layerRowGesture.
 */
internal class LayerRowPointerHandler(
    private val isBg: Boolean,
    private val coroutineScope: CoroutineScope,
    private val rowInteraction: MutableInteractionSource,
    private val onClick: () -> Unit,
    private val revealAnim: Animatable<Float, AnimationVector1D>,
    private val viewConfiguration: ViewConfiguration,
    private val revealed: Boolean,
    private val layer: PaintViewModel.LayerUiState,
    private val haptic: HapticFeedback,
    private val onDragStart: (Float, Float) -> Unit,
    private val onDragPosition: (Float, Float) -> Unit,
    private val onDragEnd: () -> Unit,
    private val selectThresholdPx: Int,
    private val onSelect: () -> Unit,
    private val drawerPx: Int,
    private val onReveal: () -> Unit,
    private val onRevealClose: () -> Unit,
    private val rowLeft: MutableFloatState,
    private val rowTop: MutableFloatState,
    private val selectMaxPx: Int,
) : PointerInputEventHandler {

    /**
     * isBg is checked once on entry, so a running handler never switches paths.
     */
    override suspend fun PointerInputScope.invoke() {
        if (isBg) {
            // onPress builds a new press handler on every press and invokes it with the press
            // scope and the down position.
            detectTapGestures(
                onPress = {
                    layerRowBackgroundPress(
                        coroutineScope = coroutineScope,
                        rowInteraction = rowInteraction
                    ).invoke(this, it)
                },
                onTap = { onClick() },
            )
        } else {
            // awaitEachGesture reruns the block for each new gesture once all pointers have
            // lifted, so layerRowGesture sees one gesture per call.
            awaitEachGesture {
                layerRowGesture(
                    revealAnim = revealAnim,
                    viewConfiguration = viewConfiguration,
                    revealed = revealed,
                    coroutineScope = coroutineScope,
                    layer = layer,
                    haptic = haptic,
                    onDragStart = onDragStart,
                    onDragPosition = onDragPosition,
                    onDragEnd = onDragEnd,
                    selectThresholdPx = selectThresholdPx,
                    onSelect = onSelect,
                    drawerPx = drawerPx,
                    onReveal = onReveal,
                    onRevealClose = onRevealClose,
                    onClick = onClick,
                    rowInteraction = rowInteraction,
                    rowLeft = rowLeft,
                    rowTop = rowTop,
                    selectMaxPx = selectMaxPx,
                )
            }
        }
    }
}
