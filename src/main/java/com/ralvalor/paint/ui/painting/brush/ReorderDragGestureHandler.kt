package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange

/**
 * Pointer-input handler for a single draggable reorderable row.
 *
 * The gesture state machine has four phases:
 *  1. **Wait for touch** — detect a finger landing on the row.
 *  2. **Discriminate** — decide if the touch is a tap, scroll, long-press, or drag.
 *  3. **Forward drag** — invoke the drag-start, drag, and drag-end callbacks while the
 *     finger remains on the screen.
 *  4. **Tear-down** — ensure [currentOnDragCancel] fires if the gesture ends after the
 *     drag started but before it was finished by a release (e.g. the pointer disappears
 *     or the coroutine is cancelled mid-drag).
 *
 * The six callback parameters are [State] holders so the handler always reads the
 * latest callback.
 */
@Suppress("LongParameterList")
internal class ReorderDragGestureHandler(
    private val currentOnTap: State<() -> Unit>,
    private val currentOnDragStart: State<(androidx.compose.ui.geometry.Offset) -> Unit>,
    private val currentOnDrag: State<(androidx.compose.ui.input.pointer.PointerInputChange, androidx.compose.ui.geometry.Offset) -> Unit>,
    private val currentOnDragCancel: State<() -> Unit>,
    private val currentOnLongPressOnly: State<() -> Unit>,
    private val currentOnDragEnd: State<() -> Unit>,
) : PointerInputEventHandler {

    // Phase boundaries:
    //   [1] ── wait for touch ────────────────────────────────────────────────────
    //   [2] ── discriminate tap / scroll / long-press / drag ──────────────────
    //   [3] ── forward drag events while finger moves ─────────────────────────
    //   [4] ── finally: guarantee onDragCancel fires if gesture tore down early ─
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // ── 1. Wait for the first touch ─────────────────────────────────────
            val down = awaitFirstDown(requireUnconsumed = false)
            val touchSlop = viewConfiguration.touchSlop
            val startPos = down.position

            // ── 2. Discriminate: a non-null result means no long press happened ──
            val longPressResult = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                while (true) {
                    // The tracked pointer missing from the event ends the gesture without a long
                    // press.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                        ?: return@withTimeoutOrNull "cancel"

                    val consumed = change.isConsumed
                    when {
                        // Another handler consumed the change first, for example a scrolling
                        // parent, so this row yields the gesture.
                        consumed -> return@withTimeoutOrNull "cancel"
                        !change.pressed -> { currentOnTap.value(); return@withTimeoutOrNull "tap" }
                        (change.position - startPos).getDistance() > touchSlop -> return@withTimeoutOrNull "scroll"
                    }
                }

                // The loop only exits by returning, so a null result comes only from the timeout.
                @Suppress("UNREACHABLE_CODE")
                null
            }

            // Any non-null result means a tap, scroll or cancel was already resolved. Only a
            // timeout, meaning the finger held still within slop, reaches the drag phase.
            if (longPressResult != null) return@awaitEachGesture

            // ── 3. Forward drag events while the finger stays down ───────────
            // dragStarted and dragEnded are tracked here (phase 3) because phase 4
            // needs to know whether the drag has already been finished.
            var dragStarted = false
            var dragEnded = false
            // Movement made before the long press is not counted.
            var totalDrag = 0f

            // ── 4. Tear-down safety net ──────────────────────────────────────
            // If the gesture stops while dragStarted is true but dragEnded is false,
            // fire onDragCancel so the caller can reset its drag state.
            try {
                // Set before the start callback, so an exception thrown from onDragStart still
                // triggers onDragCancel in the finally block.
                dragStarted = true
                // Consuming the down marks it as handled for other pointer handlers.
                down.consume()
                currentOnDragStart.value(down.position)

                while (true) {
                    val event = awaitPointerEvent()
                    // Finger disappeared without a clean release event.
                    val change = event.changes.firstOrNull { it.id == down.id }
                        ?: break
                    if (!change.pressed) {
                        change.consume()
                        dragEnded = true
                        // totalDrag sums the length of each step, not the net displacement. Moving
                        // 5 px right and then 5 px back gives 10, not 0.
                        if (totalDrag < touchSlop) {
                            // Movement below touch-slop is not a real drag.
                            currentOnDragCancel.value()
                            currentOnLongPressOnly.value()
                        } else {
                            currentOnDragEnd.value()
                        }
                        break
                    }
                    val delta = change.positionChange()
                    change.consume()
                    totalDrag += delta.getDistance()
                    currentOnDrag.value(change, delta)
                }
            } finally {
                // Runs on normal completion, on errors and on cancellation.
                // The dragEnded guard ensures this does not double-fire after a
                // release that already called onDragCancel or onDragEnd.
                if (dragStarted && !dragEnded) {
                    currentOnDragCancel.value()
                }
            }
        }
    }
}
