package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputChange
import com.ralvalor.paint.core.PaintViewModel

internal class PresetDragMoveAction(
    private val autoScrollThreshold: Float,
    private val maxScrollSpeed: Float,
    private val presetGridFingerXInViewport: MutableFloatState,
    private val presetGridFingerYInViewport: MutableFloatState,
    private val presetGridCardWidthPx: MutableFloatState,
    private val presetGridCardHeightPx: MutableFloatState,
    private val presetGridViewportWidthPx: MutableFloatState,
    private val presetGridViewportHeightPx: MutableFloatState,
    private val presetGridDragXOffsetInItem: MutableFloatState,
    private val presetGridFloatingX: MutableFloatState,
    private val presetGridDragYOffsetInItem: MutableFloatState,
    private val presetGridFloatingY: MutableFloatState,
    private val presetGridAutoScrollSpeed: MutableFloatState,
    private val presetGridScrollState: LazyGridState,
    private val vm: PaintViewModel,
    private val haptic: HapticFeedback,
    private val draggingPresetGridName: MutableState<String?>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Update finger position in viewport
        presetGridFingerXInViewport.floatValue = presetGridFingerXInViewport.floatValue + dragAmount.x
        presetGridFingerYInViewport.floatValue = presetGridFingerYInViewport.floatValue + dragAmount.y
        // Update floating card position (finger position minus offset where finger touched item)
        // Clamp to keep card within viewport bounds
        val cardWidth = if (presetGridCardWidthPx.floatValue > 0f) presetGridCardWidthPx.floatValue else 80f
        val cardHeight = if (presetGridCardHeightPx.floatValue > 0f) presetGridCardHeightPx.floatValue else 80f
        // Clamping at zero keeps the coerceIn range valid when the viewport is unmeasured or
        // smaller than a card, since coerceIn throws if max < min.
        val maxOffsetX = (presetGridViewportWidthPx.floatValue - cardWidth).coerceAtLeast(0f)
        val maxOffsetY = (presetGridViewportHeightPx.floatValue - cardHeight).coerceAtLeast(0f)
        // The card's top-left is the finger position minus the grab offset, clamped. For example,
        // finger x 130, grab 30, viewport 400 and card 80 give 100, inside 0..320.
        presetGridFloatingX.floatValue =
            (presetGridFingerXInViewport.floatValue - presetGridDragXOffsetInItem.floatValue).coerceIn(0f, maxOffsetX)
        presetGridFloatingY.floatValue =
            (presetGridFingerYInViewport.floatValue - presetGridDragYOffsetInItem.floatValue).coerceIn(0f, maxOffsetY)
        // Check for auto-scroll based on floating card position
        val topEdgeDistance = autoScrollThreshold - presetGridFloatingY.floatValue
        // With no measured viewport height there is no bottom band, so the card never scrolls
        // down.
        val bottomEdgeDistance = if (presetGridViewportHeightPx.floatValue > 0f) {
            (presetGridFloatingY.floatValue + cardHeight) - (presetGridViewportHeightPx.floatValue - autoScrollThreshold)
        } else 0f
        // Speed grows linearly with depth into a band, capped at maxScrollSpeed, and the top band
        // wins if both apply. For example, threshold 100 and card top 40 give ratio 0.6, so speed
        // is -0.6 × max.
        val scrollSpeed = when {
            topEdgeDistance > 0 -> {
                val ratio = (topEdgeDistance / autoScrollThreshold).coerceIn(0f, 1f)
                -(maxScrollSpeed * ratio)
            }
            bottomEdgeDistance > 0 -> {
                val ratio = (bottomEdgeDistance / autoScrollThreshold).coerceIn(0f, 1f)
                maxScrollSpeed * ratio
            }
            else -> 0f
        }
        // The sign sets direction: negative scrolls toward the top, and zero stops scrolling.
        presetGridAutoScrollSpeed.floatValue = scrollSpeed
        // Check for reorder based on floating card position
        checkAndPerformPresetGridReorder(
            presetGridScrollState, vm, haptic, draggingPresetGridName,
            presetGridCardWidthPx, presetGridCardHeightPx,
            presetGridFloatingX, presetGridFloatingY,
        )
    }
}
