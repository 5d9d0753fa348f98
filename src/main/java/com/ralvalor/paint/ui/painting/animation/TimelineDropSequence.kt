/*
 * Animates a timeline frame drop: the ghost springs from the live drag offset to its final offset
 * while the lift releases at the same time. It then either ripple-moves the dragged frame into the
 * target slot or resets the shared drag state at once.
 */
package com.ralvalor.paint.ui.painting.animation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.animationRippleMoveFrame
import com.ralvalor.paint.model.TimelineDragLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TimelineDropSequence(
    private val dragGhostDx: Animatable<Float, AnimationVector1D>,
    private val finalTargetDx: Float,
    private val layout: TimelineDragLayout,
    private val vm: PaintViewModel,
    private val dr: FrameDragState,
    private val blockAnimOffsets: MutableMap<Int, Animatable<Float, AnimationVector1D>>,
    private val dragDx: MutableFloatState,
    private val isDropping: MutableState<Boolean>,
    private val dragLift: Animatable<Float, AnimationVector1D>,
    private val frameDrag: MutableState<FrameDragState?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Snapping first makes the spring start from the ghost's current drag position.
        dragGhostDx.snapTo(dragDx.floatValue)
        isDropping.value = true
        // Launched in the caller's scope so the lift release runs alongside the ghost spring
        // rather than after it.
        scope.launch { timelineTrackDragRelease(dragLift) }
        dragGhostDx.animateTo(finalTargetDx, spring(dampingRatio = 0.82f, stiffness = 600f))
        // For a negative slot no move is requested, and the same reset runs directly.
        if (layout.targetSlot >= 0) {
            animationRippleMoveFrame(vm, dr.layer, dr.fromTime, layout.targetSlot) {
                frameDrag.value = null
                isDropping.value = false
                dragDx.floatValue = 0f
                blockAnimOffsets.clear()
            }
        } else {
            frameDrag.value = null
            isDropping.value = false
            dragDx.floatValue = 0f
            blockAnimOffsets.clear()
        }
    }
}
