/*
 * Turns one pointer gesture on a colour wheel into hue or saturation/value callbacks. The press
 * chooses the ring or the inner shape, and later moves go to that same part until the first
 * pointer lifts. The shape string selects triangle or circle geometry, and any other value means a
 * square. Two caller-held states carry the last tap between gestures for double-tap snapping. The
 * helpers below turn triangle weights and disc points into saturation and value.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.round
import kotlin.math.sqrt

/**
 * Handles one press, drag and release, then returns. onInteractionStart runs right after the
 * press, and onInteractionEnd runs when the tracked pointer lifts.
 */
private suspend fun AwaitPointerEventScope.wheelPickerPointerInput(
    onInteractionStart: () -> Unit,
    onInteractionEnd: () -> Unit,
    lastTapOffset: MutableState<Offset>,
    lastTapTime: MutableLongState,
    shape: String,
    onHue: (Float) -> Unit,
    onSatVal: (Float, Float) -> Unit,
) {
    val down = awaitFirstDown().also { it.consume() }
    onInteractionStart()

    val cx = size.width / 2f
    val cy = size.height / 2f
    // The height is used as the wheel's diameter. With a 300 px height and a 48 px stroke,
    // ringRadius is 126, innerR is 102, and triRadius is 90 when 4 dp is 12 px.
    val outerR = size.height.toFloat()
    val ringStroke = 16.dp.toPx()
    val ringRadius = (outerR - ringStroke) / 2f
    val innerR = ringRadius - ringStroke / 2f
    val triRadius = innerR - 4.dp.toPx()

    fun updatePos(pos: Offset, isRing: Boolean, snap: Boolean) {
        val dx: Float
        val dy: Float
        if (isRing) {
            dx = pos.x - cx; dy = pos.y - cy
            // atan2 counts from the right and grows clockwise on screen. The shift puts hue 0 on
            // the left and 180 on the right, and a point straight below gives 270.
            val hue = ((atan2(dy, dx) * 180f / PI).toFloat() - 180f + 360f) % 360f
            // Snapping rounds to the nearest multiple of 60, so 350 becomes 360, which the modulo
            // folds to 0.
            val newHue = if (snap) ((round(hue / 60f) * 60f % 360f) + 360f) % 360f else hue
            onHue(newHue)
        } else {
            if (shape == "TRIANGLE") {
                val altH = triRadius * sqrt(3.0).toFloat() / 2f
                // The hue vertex sits at cx + triRadius and the left edge at cx - triRadius/2,
                // with white at top and black at bottom. The centre gives weights of a third each,
                // so saturation 0.5 and value 2/3.
                val a = (pos.x - (cx - triRadius / 2f)) / (1.5f * triRadius)
                val rest = 1f - a
                val v = (pos.y - cy) / altH
                val (sat, rawVal) = triangleBarycentricToSv(a, (rest - v) / 2f, (rest + v) / 2f)
                val x = if (snap) {
                    // A weight of 0.65 or more snaps to its vertex, checked in the order white,
                    // hue, black.
                    val (ta, tb, tc) = triangleSvToBarycentric(sat, rawVal)
                    when {
                        tb >= 0.65f -> Pair(0f, 1f)
                        ta >= 0.65f -> Pair(1f, 1f)
                        tc >= 0.65f -> Pair(0f, 0f)
                        else -> Pair(sat, rawVal)
                    }
                } else Pair(sat, rawVal)
                onSatVal(x.first, x.second)
            } else if (shape == "CIRCLE") {
                val nx = (pos.x - cx) / triRadius
                val ny = (pos.y - cy) / triRadius
                val (sat, rawVal) = squircularInverse(nx, ny)
                val x = if (snap) {
                    when {
                        sat <= 0.28f && rawVal >= 0.72f -> Pair(0f, 1f)
                        sat >= 0.72f && rawVal >= 0.72f -> Pair(1f, 1f)
                        rawVal <= 0.22f -> Pair(sat, 0f)
                        else -> Pair(sat, rawVal)
                    }
                } else Pair(sat, rawVal)
                onSatVal(x.first, x.second)
            } else {
                // A side of triRadius times root 2 puts the corners on the circle of radius
                // triRadius. y is flipped so value grows upward, and points outside are clamped.
                val side = triRadius * 2f / sqrt(2f)
                val left = cx - side / 2f
                val top = cy - side / 2f
                val nxSq = ((pos.x - left) / side).coerceIn(0f, 1f)
                val nySq = (1f - (pos.y - top) / side).coerceIn(0f, 1f)
                val x = if (snap) {
                    when {
                        nxSq <= 0.28f && nySq >= 0.72f -> Pair(0f, 1f)
                        nxSq >= 0.72f && nySq >= 0.72f -> Pair(1f, 1f)
                        nySq <= 0.22f -> Pair(nxSq, 0f)
                        else -> Pair(nxSq, nySq)
                    }
                } else Pair(nxSq, nySq)
                onSatVal(x.first, x.second)
            }
        }
    }

    // The first touch decides whether the whole drag edits the hue ring or the inner shape
    val downDx = down.position.x - cx
    val downDy = down.position.y - cy
    val isRing = sqrt(downDx * downDx + downDy * downDy) >= innerR

    // A second tap close in time and place snaps to the nearest preset
    val now = System.currentTimeMillis()
    val tapDistance = (down.position - lastTapOffset.value).getDistance()
    val isDoubleTap = now - lastTapTime.longValue < 320L && tapDistance < 40.dp.toPx()
    if (isDoubleTap) {
        updatePos(down.position, isRing, true)
        // Clearing the time makes a third quick tap start a new pair instead of snapping again.
        lastTapTime.longValue = 0L
    } else {
        lastTapTime.longValue = now
        lastTapOffset.value = down.position
        updatePos(down.position, isRing, false)
    }

    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull()
        if (change == null || !change.pressed) {
            onInteractionEnd()
            break
        }
        // Only the press snaps; later moves report raw values.
        updatePos(change.position, isRing, false)
        change.consume()
    }
}

/**
 * Triangle weights (a: the pure hue vertex, b: white, c: black; negatives, outside the triangle,
 * count as 0) to saturation and value: the colour a·hue + b·white + c·black.
 */
internal fun triangleBarycentricToSv(a: Float, b: Float, c: Float): Pair<Float, Float> {
    val wa = a.coerceAtLeast(0f)
    val wb = b.coerceAtLeast(0f)
    // Weights that are all zero or negative give black instead of dividing by zero.
    val sum = (wa + wb + c.coerceAtLeast(0f)).takeIf { it > 0f } ?: return Pair(0f, 0f)
    val v = (wa + wb) / sum
    // Value is the hue-plus-white share, and saturation is hue's part of it, so weights 0.5, 0.5,
    // 0 give value 1 and saturation 0.5.
    return Pair(if (v > 0f) (wa / sum / v).coerceIn(0f, 1f) else 0f, v.coerceIn(0f, 1f))
}

/** Saturation and value to the triangle's weights (hue, white, black). */
internal fun triangleSvToBarycentric(s: Float, v: Float): Triple<Float, Float, Float> = Triple(s * v, v - s * v, 1f - v)

/**
 * A point of the unit disc to saturation (left to right) and value (bottom to top) of the square
 * it maps to, by the squircular (FG) disc-to-square mapping.
 */
internal fun squircularInverse(nx: Float, ny: Float): Pair<Float, Float> {
    val r = sqrt(nx * nx + ny * ny)
    val u = if (r > 1f) nx / r else nx
    val v = if (r > 1f) ny / r else ny
    val w = u * u + v * v
    val x: Float
    val y: Float
    // On an axis the point maps to itself, and the general formula would divide by zero there.
    if (u == 0f || v == 0f) {
        x = u; y = v
    } else {
        val t = sqrt((w - sqrt((w * (w - 4f * u * u * v * v)).coerceAtLeast(0f))).coerceAtLeast(0f))
        val sign = if (u * v > 0f) 1f else -1f
        x = sign / (v * sqrt(2f)) * t
        y = sign / (u * sqrt(2f)) * t
    }
    // Scales -1..1 to 0..1, with y flipped so the top gives value 1; the centre gives (0.5, 0.5).
    return Pair(((x + 1f) / 2f).coerceIn(0f, 1f), ((1f - y) / 2f).coerceIn(0f, 1f))
}
