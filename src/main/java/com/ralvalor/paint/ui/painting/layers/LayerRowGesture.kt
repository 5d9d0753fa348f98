/*
 * Interprets one pointer gesture on a layer row, from first down to release, as a tap, a
 * horizontal swipe, a long-press drag or an ignored vertical move. It first waits up to 300 ms to
 * classify the touch, then handles each kind in its own loop, always following the pointer id of
 * the first down. Horizontal movement drives revealAnim: positive offsets slide towards selection,
 * while negative offsets open a drawer clamped to drawerPx and settle with a spring on release.
 * The press on rowInteraction is emitted only when the drawer starts closed, and every outcome
 * then releases or cancels it.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.platform.ViewConfiguration
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.LayerNodeType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.layerRowGesture(
    revealAnim: Animatable<Float, AnimationVector1D>,
    viewConfiguration: ViewConfiguration,
    revealed: Boolean,
    coroutineScope: CoroutineScope,
    layer: PaintViewModel.LayerUiState,
    haptic: HapticFeedback,
    onDragStart: (Float, Float) -> Unit,
    onDragPosition: (Float, Float) -> Unit,
    onDragEnd: () -> Unit,
    selectThresholdPx: Int,
    onSelect: () -> Unit,
    drawerPx: Int,
    onReveal: () -> Unit,
    onRevealClose: () -> Unit,
    onClick: () -> Unit,
    rowInteraction: MutableInteractionSource,
    rowLeft: MutableFloatState,
    rowTop: MutableFloatState,
    selectMaxPx: Int,
) {
    // requireUnconsumed = false lets the gesture start even when another handler has already
    // consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    val startX = down.position.x
    val startY = down.position.y
    // Classification timeout in milliseconds; a press that neither lifts nor leaves the slop
    // within it counts as held.
    val dragging = 300L

    val startReveal: Float = revealAnim.value
    val touchSlop = viewConfiguration.touchSlop
    var isSwipe = false
    var isTap = false
    var isQuickSwipe = false
    // Tracks the latest change for the pointer; later branches read its position, time and
    // consumed state.
    var lastChange = down
    // The drawer is already open (or partly swiped open)
    val isDragging = revealed || startReveal < -touchSlop

    val dragPressInteraction = PressInteraction.Press(down.position)
    // With the drawer open no press is emitted, which is why later cancels are guarded by the same
    // check.
    if (!isDragging) {
        coroutineScope.launch {
            rowInteraction.emit(dragPressInteraction)
        }
    }

    // Wait to determine what kind of gesture; null means the press was held past the timeout
    val result = withTimeoutOrNull(dragging) {
        // kind 1 means released or pointer gone, and kind 2 means moved past slop; only a timeout
        // yields null.
        var kind = 0
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null || change.changedToUpIgnoreConsumed()) {
                isTap = true
                lastChange = change ?: lastChange
                kind = 1
                break
            }
            val dx = change.position.x - startX
            val dy = change.position.y - startY
            // The larger axis wins; for example dx 12 and dy 5 with slop 8 is a horizontal swipe.
            if (abs(dx) > touchSlop || abs(dy) > touchSlop) {
                if (abs(dx) > abs(dy)) {
                    isSwipe = true
                    lastChange = change
                } else {
                    isQuickSwipe = true
                    lastChange = change
                }
                kind = 2
                break
            }
        }
        kind
    }

    // A held press starts a drag unless the drawer is open or the row is a mask
    val isMaskIndicator = LayerNodeType.isMask(layer.nodeType)

    // On timeout with the drawer open or on a mask row, no flag is set, so control reaches the
    // last else branch.
    if (result != null || isDragging || isMaskIndicator) {
        if (isSwipe) {
            if (!isDragging) {
                coroutineScope.launch { rowInteraction.emit(PressInteraction.Cancel(dragPressInteraction)) }
            }
            var lastMoveX = lastChange.position.x
            // Uptime is scaled to nanoseconds here and divided by the same factor in the velocity
            // step, giving milliseconds.
            var lastMoveTime = lastChange.uptimeMillis * 1_000_000L
            lastChange.consume()
            val currentDx = lastChange.position.x - startX

            var velocityX = 0f
            var selected = false
            // A rightward swipe on a closed, non-mask row slides towards selection
            val selecting = currentDx > 0f && startReveal >= -selectThresholdPx && !isMaskIndicator
            if (selecting) {
                // The positive offset is capped at selectMaxPx, and the selected flag makes
                // onSelect fire only once per gesture.
                coroutineScope.launch { revealAnim.snapTo(currentDx.coerceAtMost(selectMaxPx.toFloat())) }
                if (currentDx > selectThresholdPx) {
                    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                    onSelect()
                    selected = true
                }
            } else if (currentDx < 0f) {
                coroutineScope.launch {
                    // The offset is relative to startReveal so a partly open drawer continues;
                    // startReveal -100 and dx -50 with drawerPx 120 gives -150, clamped to -120.
                    val targetF = (startReveal + currentDx)
                        .coerceIn(-drawerPx.toFloat(), 0f)
                    revealAnim.snapTo(targetF)
                }
            }

            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                lastChange = change
                if (change.changedToUpIgnoreConsumed()) break
                change.consume()
                val moveX = change.position.x
                val dx = moveX - startX
                // Moving 20 px over 10 ms gives 20 / 10 * 1000 = 2000 px/s, and gaps under 1 ms
                // count as 1 ms.
                val moveTime = change.uptimeMillis * 1_000_000L
                // Horizontal velocity in px/s, clamped
                velocityX = ((moveX - lastMoveX) / ((moveTime - lastMoveTime) / 1_000_000f).coerceAtLeast(1f) * 1000f)
                    .coerceIn(-5000f, 5000f)
                if (dx > 0f && startReveal >= -selectThresholdPx && !isMaskIndicator) {
                    coroutineScope.launch { revealAnim.snapTo(dx.coerceAtMost(selectMaxPx.toFloat())) }
                    if (dx > selectThresholdPx && !selected) {
                        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onSelect()
                        selected = true
                    }
                } else if (dx < 0f || !isMaskIndicator) {
                    coroutineScope.launch {
                        val targetF = (startReveal + dx)
                            .coerceIn(-drawerPx.toFloat(), 0f)
                        revealAnim.snapTo(targetF)
                    }
                }
                lastMoveX = moveX
                lastMoveTime = moveTime
            }

            val currentRev = revealAnim.value
            // With drawerPx 200 the drawer opens past -80 or on a leftward fling faster than 500
            // px/s; a positive selection offset always settles back to 0.
            val isOpen = currentRev < -drawerPx * 0.4f || velocityX < -500f
            val targetPx = if (isOpen) -drawerPx.toFloat() else 0f
            // Opening uses a bouncier, softer spring, and closing uses a critically damped,
            // stiffer one.
            val spec: SpringSpec<Float> = if (isOpen) spring(dampingRatio = 0.75f, stiffness = 400f) else spring(dampingRatio = 1f, stiffness = 1500f)
            coroutineScope.launch {
                revealAnim.animateTo(targetPx, spec)
            }
            // The callbacks run at once and do not wait for the launched animation.
            if (isOpen) onReveal() else onRevealClose()

        } else if (isTap) {
            // Short tap
            if (isDragging) {
                val rowWidth = size.width
                // With width 400 and drawerPx 120, taps left of x = 280 close the drawer; taps in
                // the right 120 px leave it open and give no click.
                if (startX < rowWidth - drawerPx) {
                    coroutineScope.launch { revealAnim.animateTo(0f) }
                    onRevealClose()
                }
            } else if (lastChange.isConsumed) {
                coroutineScope.launch { rowInteraction.emit(PressInteraction.Cancel(dragPressInteraction)) }
            } else {
                coroutineScope.launch { rowInteraction.emit(PressInteraction.Release(dragPressInteraction)) }
                onClick()
            }
        } else if (isQuickSwipe) {
            if (!isDragging) {
                coroutineScope.launch { rowInteraction.emit(PressInteraction.Cancel(dragPressInteraction)) }
            }

            // Wait for release without doing anything
            while (true) {
                // Vertical-dominant moves are never consumed here, and the function returns on
                // release or on loss of the pointer.
                val e = awaitPointerEvent()
                val c = e.changes.firstOrNull { it.id == down.id }
                if (c == null || c.changedToUpIgnoreConsumed()) return
            }
        } else {
            // Reached on timeout when the drawer was open or the row is a mask, so nothing happens
            // besides the cancel.
            if (!isDragging) {
                coroutineScope.launch { rowInteraction.emit(PressInteraction.Cancel(dragPressInteraction)) }
            }
        }
    } else {
        // Long press
        // Show haptic feedback
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)

        // Start drag
        coroutineScope.launch { rowInteraction.emit(PressInteraction.Cancel(dragPressInteraction)) }
        // Positions go from row-local to outer coordinates by adding rowLeft and rowTop, matching
        // onDragPosition below.
        onDragStart(rowLeft.floatValue + startX, rowTop.floatValue + startY)

        var dragInProgress = true
        while (dragInProgress) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            // Losing the pointer ends the drag loop as well.
            if (change == null) {
                dragInProgress = false
            } else {
                lastChange = change
                if (change.changedToUpIgnoreConsumed()) {
                    dragInProgress = false
                } else {
                    change.consume()
                    onDragPosition(
                        rowLeft.floatValue + change.position.x,
                        rowTop.floatValue + change.position.y
                    )
                }
            }
        }

        // onDragEnd runs only when the drag ended with an up; if the pointer disappeared it is not
        // called.
        if (lastChange.changedToUpIgnoreConsumed()) {
            onDragEnd()
        }
    }
}
