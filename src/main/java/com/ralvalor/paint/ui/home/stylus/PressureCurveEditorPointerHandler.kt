/*
 * Turns one pointer gesture on the curve editor into edits of a list of normalized points, where x
 * and y run from 0 to 1 and y grows upward. The down position is hit-tested in pixels. The tap
 * index and tap time persist between calls, so they decide whether this tap completes a double
 * tap. Every edit is reported through currentOnPointsChanged, and currentPoints is reread during
 * drags. draggingPointIdx marks the point being moved and is reset to -1 when the gesture ends.
 */
package com.ralvalor.paint.ui.home.stylus

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Interpreta eventos de puntero sobre la curva: doble toque para eliminar,
 * toque fuera de un punto para crear uno nuevo, y arrastre dentro de los límites x válidos
 * (al soltar fuera del área, el punto interior se elimina).
 */
internal suspend fun AwaitPointerEventScope.handlePressureCurvePointer(
	currentPoints: State<List<Offset>>,
	lastTapIndex: MutableIntState,
	lastTapTime: MutableState<Long>,
	currentOnPointsChanged: State<(List<Offset>) -> Unit>,
	draggingPointIdx: MutableIntState,
) {
	val down = awaitFirstDown(requireUnconsumed = false)
	down.consume()
	val w = size.width.toFloat()
	val h = size.height.toFloat()
	val density = this.density
	// The hit radius is 36 dp in pixels; at density 2 it is 72 px.
	val hitRadiusPx = 36f * density
	val pos = down.position
	val pts = currentPoints.value
	// Points are stored with y upward, so y is flipped to screen space. The first point within the
	// radius wins, or -1 if none is hit.
	val pointIdx = pts.indexOfFirst { pt ->
		val ptx = pt.x * w
		val pty = (1f - pt.y) * h
		val dx = pos.x - ptx
		val dy = pos.y - pty
		dx * dx + dy * dy <= hitRadiusPx * hitRadiusPx
	}
	val now = System.currentTimeMillis()
	// The first and last points are excluded, so tapping them never deletes and clears the tap
	// memory.
	if (pointIdx > 0 && pointIdx < pts.size - 1) {
		// A second tap on the same interior point within 350 ms deletes it. The memory is then
		// cleared, so a third tap starts a new pair.
		if (pointIdx == lastTapIndex.intValue && now - lastTapTime.value < 350) {
			val newPts = pts.toMutableList()
			newPts.removeAt(pointIdx)
			currentOnPointsChanged.value(newPts)
			lastTapTime.value = 0L
			lastTapIndex.intValue = -1
			draggingPointIdx.intValue = -1
			// Consumes this pointer until release, so no drag follows the deletion.
			var event = awaitPointerEvent()
			while (true) {
				val change = event.changes.firstOrNull { it.id == down.id }
				if (change == null || !change.pressed) break
				change.consume()
				event = awaitPointerEvent()
			}
			return
		} else {
			lastTapTime.value = now
			lastTapIndex.intValue = pointIdx
		}
	} else {
		lastTapTime.value = 0L
		lastTapIndex.intValue = -1
	}
	
	val capturedIdx: Int
	if (pointIdx == -1) {
		// Once there are six points, a tap on empty space adds nothing and only swallows the
		// gesture.
		if (pts.size >= 6) {
			draggingPointIdx.intValue = -1
			var event = awaitPointerEvent()
			while (true) {
				val change = event.changes.firstOrNull { it.id == down.id }
				if (change == null || !change.pressed) break
				change.consume()
				event = awaitPointerEvent()
			}
			return
		}
		val relX = (pos.x / w).coerceIn(0.02f, 0.98f)
		val relY = (1f - pos.y / h).coerceIn(0f, 1f)
		val newPoint = Offset(relX, relY)
		val newPts = (pts + newPoint).sortedBy { it.x }
		// indexOf returns the first equal entry after sorting by x.
		val newIdx = newPts.indexOf(newPoint)
		draggingPointIdx.intValue = newIdx
		currentOnPointsChanged.value(newPts)
		capturedIdx = newIdx
	} else {
		draggingPointIdx.intValue = pointIdx
		capturedIdx = pointIdx
	}

	var isOutside = false
	var event = awaitPointerEvent()
	while (true) {
		val change = event.changes.firstOrNull { it.id == down.id } ?: break
		if (!change.pressed) break
		change.consume()
		
		// Rebuilt from currentPoints on each move, so every update starts from the latest list.
		val newList = currentPoints.value.toMutableList()
		if (capturedIdx >= 0 && capturedIdx < newList.size) {
			if (capturedIdx > 0 && capturedIdx < newList.size - 1) {
				val outMarginPx = 30f * density
				val posCurrent = change.position
				// Only interior points can be dropped. The value seen at the last move before
				// release decides removal; at density 2 the margin is 60 px.
				isOutside = posCurrent.y < -outMarginPx || posCurrent.y > h + outMarginPx ||
						posCurrent.x < -outMarginPx || posCurrent.x > w + outMarginPx
			}
			// The 0.02 gap keeps x order where the neighbours allow it (else x stays put), so
			// capturedIdx stays valid. With neighbours at 0.30 and 0.50, x stays within 0.32..0.48.
			val minX = if (capturedIdx == 0) 0f else (newList[capturedIdx - 1].x + 0.02f).coerceAtMost(1f)
			val maxX = if (capturedIdx == newList.size - 1) 1f else (newList[capturedIdx + 1].x - 0.02f).coerceAtLeast(0f)
			val nx = when {
				// Endpoints stay pinned at x 0 and 1; only their y follows the pointer.
				capturedIdx == 0 -> 0f
				capturedIdx == newList.size - 1 -> 1f
				else -> if (minX <= maxX) (change.position.x / w).coerceIn(minX, maxX) else newList[capturedIdx].x
			}
			val ny = (1f - change.position.y / h).coerceIn(0f, 1f)
			newList[capturedIdx] = Offset(nx, ny)
			currentOnPointsChanged.value(newList)
		}
		event = awaitPointerEvent()
	}
	if (isOutside && capturedIdx > 0 && capturedIdx < currentPoints.value.size - 1) {
		val finalList = currentPoints.value.toMutableList()
		if (capturedIdx >= 0 && capturedIdx < finalList.size) {
			finalList.removeAt(capturedIdx)
			currentOnPointsChanged.value(finalList)
		}
	}
	draggingPointIdx.intValue = -1
}
