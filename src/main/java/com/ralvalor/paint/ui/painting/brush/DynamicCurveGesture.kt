package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.ralvalor.paint.model.CurvePoint

internal suspend fun AwaitPointerEventScope.handleDynamicCurveGesture(
    hapticFeedback: HapticFeedback,
    currentPoints: State<List<CurvePoint>>,
    lastTapIndex: androidx.compose.runtime.MutableIntState,
    lastTapTime: androidx.compose.runtime.MutableState<Long>,
    currentOnPointsChanged: State<(List<CurvePoint>) -> Unit>,
    selectedIdx: androidx.compose.runtime.MutableIntState
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()

    val leftPad = 20f * density
    val plotW = size.width - 2 * leftPad
    val plotH = size.height - 2 * leftPad
    // If padding leaves no plot area, taps are ignored.
    if (plotW <= 0 || plotH <= 0) return

    val localTap = down.position
    val hitRadiusPx = 36f * density
    val pts = currentPoints.value
    var hitIdx = -1
    for (i in pts.indices) {
        val sx = leftPad + pts[i].x * plotW
        // Curve y is flipped on screen, so y = 1 sits at the top of the plot.
        val sy = leftPad + (1f - pts[i].y) * plotH
        val dx = localTap.x - sx
        val dy = localTap.y - sy
        if (dx * dx + dy * dy <= hitRadiusPx * hitRadiusPx) {
            hitIdx = i
            break
        }
    }

    // ---- double-tap detection: first check if this is a double-tap on an inner point ----
    val now = System.currentTimeMillis()
    // Only inner points can be deleted. A second tap on the same index within 350 ms removes it,
    // and the endpoints always remain.
    if (hitIdx > 0 && hitIdx < pts.size - 1 &&
        hitIdx == lastTapIndex.intValue && now - lastTapTime.value < 350
    ) {
        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        val newList = pts.toMutableList().apply { removeAt(hitIdx) }
        currentOnPointsChanged.value(newList)
        // reset tap tracking, then silently consume until finger lifts
        lastTapTime.value = 0L
        lastTapIndex.intValue = -1
        selectedIdx.intValue = -1
        // Consuming until release stops this press from turning into a drag.
        while (true) {
            val event = awaitPointerEvent()
            val c = event.changes.firstOrNull { it.id == down.id }
            if (c == null || !c.pressed) break
            c.consume()
        }
        return
    }

    // Update tap tracking for future double-tap detection
    if (hitIdx > 0 && hitIdx < pts.size - 1) {
        lastTapTime.value = now
        lastTapIndex.intValue = hitIdx
    } else {
        lastTapTime.value = 0L
        lastTapIndex.intValue = -1
    }

    // ---- add a new point on single tap in empty space, or select the hit point ----
    var selected: Int
    if (hitIdx == -1) {
        // At six points, a tap in empty space adds nothing. It clears the selection and swallows
        // the gesture.
        if (pts.size >= 6) {
            selectedIdx.intValue = -1
            while (true) {
                val event = awaitPointerEvent()
                val c = event.changes.firstOrNull { it.id == down.id }
                if (c == null || !c.pressed) break
                c.consume()
            }
            return
        }
        // Clamping to 0.02–0.98 keeps a new point off the endpoints' x of 0 and 1.
        val newX = ((localTap.x - leftPad) / plotW).coerceIn(0.02f, 0.98f)
        val newY = (1f - (localTap.y - leftPad) / plotH).coerceIn(0f, 1f)
        val newPoint = CurvePoint.of(newX, newY)
        val newList = (pts + newPoint).sortedBy { it.x }
        val newIdx = newList.indexOf(newPoint)
        selectedIdx.intValue = newIdx
        hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        currentOnPointsChanged.value(newList)
        selected = newIdx
    } else {
        selectedIdx.intValue = hitIdx
        hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        selected = hitIdx
    }
    // After adding/selecting, fall through to the drag loop; an inner point
    // dragged outside the canvas is removed once the finger is lifted.

    // ---- drag loop ----
    var draggingOutside = false
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        change.consume()

        val list = currentPoints.value.toMutableList()
        // The list can change between events (for example, if points are removed elsewhere), so a
        // stale index skips the update.
        if (selected !in list.indices) continue

        if (selected > 0 && selected < list.size - 1) {
            val margin = 30f * density
            draggingOutside = change.position.y < -margin ||
                    change.position.y > size.height + margin ||
                    change.position.x < -margin ||
                    change.position.x > size.width + margin
        }

        // An inner point's x is kept at least 0.02 from each neighbour where the gap allows (else
        // its x stays put), so the list stays sorted by x. For example, with neighbours at 0.30
        // and 0.50, x stays within [0.32, 0.48]. The
        // first and last points are pinned to x = 0 and x = 1.
        val prevX = if (selected == 0) 0f else (list[selected - 1].x + 0.02f).coerceAtMost(1f)
        val nextX = if (selected == list.size - 1) 1f else (list[selected + 1].x - 0.02f).coerceAtLeast(0f)
        val newX = when {
            selected == 0 -> 0f
            selected == list.size - 1 -> 1f
            else -> if (prevX <= nextX) ((change.position.x - leftPad) / plotW).coerceIn(prevX, nextX) else list[selected].x
        }
        val newY = (1f - (change.position.y - leftPad) / plotH).coerceIn(0f, 1f)
        list[selected] = CurvePoint.of(newX, newY)
        currentOnPointsChanged.value(list)
    }

    // Finger lifted — remove inner point if dragged outside the canvas.
    if (draggingOutside && selected > 0 && selected < currentPoints.value.size - 1) {
        val list = currentPoints.value.toMutableList()
        if (selected in list.indices) {
            list.removeAt(selected)
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            currentOnPointsChanged.value(list)
        }
    }
}
