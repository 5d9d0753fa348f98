package com.ralvalor.paint.ui.painting.animation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.animationBatchAdjustExposure
import com.ralvalor.paint.core.animationRippleResizeFrame

/**
 * Snaps the trim offset to the current drag offset, springs it to the target, then applies
 * the span change (if any) and clears the trim drag state.
 */
suspend fun timelineTrackSnapFinish(
    trimSnapDx: Animatable<Float, AnimationVector1D>,
    targetSnapDx: Float,
    finalSpan: Int,
    td: TrimDragState,
    vm: PaintViewModel,
    deltaF: Int,
    dragDx: MutableFloatState,
    trimDrag: MutableState<TrimDragState?>,
    isSnappingTrim: MutableState<Boolean>
) {
    // Start the spring from the live drag offset so the trim edge doesn't jump before settling.
    trimSnapDx.snapTo(dragDx.floatValue)
    trimSnapDx.animateTo(
        targetValue = targetSnapDx,
        animationSpec = spring(dampingRatio = 0.78f, stiffness = 550f)
    )
    if (finalSpan != td.origSpan) {
        // Multi-select applies deltaF as a batch exposure change rather than finalSpan, and clears
        // the drag state right away.
        if (vm.anim.isMultiSelectMode) {
            vm.animationBatchAdjustExposure(td.layer, deltaF)
            trimDrag.value = null
            isSnappingTrim.value = false
            dragDx.floatValue = 0f
        } else {
            // The drag state is cleared once the resize has been applied
            vm.animationRippleResizeFrame(td.layer, td.frameTime, finalSpan) {
                trimDrag.value = null
                isSnappingTrim.value = false
                dragDx.floatValue = 0f
            }
        }
    } else {
        // Span unchanged, so there is nothing to apply. Every branch must reset the same three
        // states.
        trimDrag.value = null
        isSnappingTrim.value = false
        dragDx.floatValue = 0f
    }
}
