/*
 * Shows an editable tone curve for one of four channels (0 is RGB, 1 to 3 are red, green and blue)
 * in a 0..255 input/output space and draws the other channels' curves faintly behind it. Control
 * points for every channel live in the shared channelPoints map; the active channel's list is
 * mutated in place by taps, drags, point deletion and reset. Each of those edits then calls
 * onCurveChanged. The pointer handler and the Canvas use the same 14dp padding and value-to-screen
 * mapping, so a hit test lands on the node that is drawn.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.ui.components.noRippleClickable
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun RealCurvesGraph(
    channelPoints: SnapshotStateMap<Int, MutableList<Offset>>,
    activeChannel: Int,
    onChannelChange: (Int) -> Unit = {},
    onCurveChanged: () -> Unit
) {
    // Keyed on the map and channel, so switching channel picks up that channel's list. A channel
    // with no entry gets an identity line from (0,0) to (255,255), which is also stored back into
    // the map, so later edits and ghost drawing use this same list object.
    val points = remember(channelPoints, activeChannel) {
        channelPoints[activeChannel] ?: mutableStateListOf(Offset(0f, 0f), Offset(255f, 255f)).also {
            channelPoints[activeChannel] = it
        }
    }
    // Index into points of the highlighted node, or -1 for none; keying on activeChannel clears it
    // whenever the channel changes.
    val selectedIndex = remember(activeChannel) { mutableIntStateOf(-1) }
    // The pointerInput block restarts only when activeChannel changes, so it reads the callback
    // through this holder to always call the latest onCurveChanged.
    val currentOnCurveChanged = rememberUpdatedState(onCurveChanged)
    val density = LocalDensity.current

    // Channel 1 is red, 2 green and 3 blue; channel 0 and any other index use the theme accent.
    // The tabs and ghost curves repeat this mapping.
    val channelColor = when (activeChannel) {
        1 -> Color(0xFFFF5252)
        2 -> Color(0xFF4CAF50)
        3 -> Color(0xFF448AFF)
        else -> morandi.accent
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Channel select tabs
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each label is paired with the channel index it selects; only the RGB label is not
            // taken from string resources.
            val channels = listOf(
                "RGB" to 0,
                stringResource(R.string.curves_ch_red) to 1,
                stringResource(R.string.curves_ch_green) to 2,
                stringResource(R.string.curves_ch_blue) to 3
            )
            channels.forEach { (label, chanIdx) ->
                val selected = activeChannel == chanIdx
                val tabColor = when (chanIdx) {
                    1 -> Color(0xFFFF5252)
                    2 -> Color(0xFF4CAF50)
                    3 -> Color(0xFF448AFF)
                    else -> morandi.accent
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (selected) tabColor.copy(alpha = 0.22f) else morandi.panelHi)
                        .border(1.dp, if (selected) tabColor else Color.Transparent, RoundedCornerShape(6.dp))
                        .noRippleClickable {
                            // Selection is cleared before the switch because the index refers to
                            // the old channel's list.
                            selectedIndex.intValue = -1
                            onChannelChange(chanIdx)
                        }
                        .padding(vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        label,
                        color = if (selected) tabColor else morandi.subText,
                        fontSize = 11.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }

        // Graph Panel
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(10.dp))
                .background(morandi.panelHi)
                .pointerInput(activeChannel) {
                    // Pixel sizes are derived inside the handler because it only has density
                    // through the captured LocalDensity value; 14dp must match the Canvas pad
                    // below.
                    val padLocal = with(density) { 14.dp.toPx() }
                    val hitRadiusLocal = with(density) { 32.dp.toPx() }
                    val hitRadiusSqLocal = hitRadiusLocal * hitRadiusLocal

                    awaitEachGesture {
                        // requireUnconsumed = false lets a touch start an edit even if another
                        // handler already consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        down.consume()

                        // Plot area inside the padding, floored at 1px so the divisions below
                        // never divide by zero on a tiny box.
                        val w = (size.width.toFloat() - padLocal * 2f).coerceAtLeast(1f)
                        val h = (size.height.toFloat() - padLocal * 2f).coerceAtLeast(1f)

                        val pos = down.position
                        var closestIdx = -1
                        var minSqDist = Float.MAX_VALUE

                        // Each point is mapped to the screen with y flipped so 255 is at the top.
                        // Example: pad 14px and a 328px box give w = 300, so point (255,255) lands
                        // at (314,14).
                        points.forEachIndexed { idx, pt ->
                            val ptScreenX = padLocal + (pt.x / 255f) * w
                            val ptScreenY = padLocal + (1f - (pt.y / 255f)) * h
                            val dx = pos.x - ptScreenX
                            val dy = pos.y - ptScreenY
                            val distSq = dx * dx + dy * dy
                            // Keeps the nearest point within the 32dp radius; the strict
                            // comparison means that on an exact tie the earlier index wins.
                            if (distSq <= hitRadiusSqLocal && distSq < minSqDist) {
                                minSqDist = distSq
                                closestIdx = idx
                            }
                        }

                        if (closestIdx != -1) {
                            selectedIndex.intValue = closestIdx
                        } else {
                            // Inverse of the mapping above, clamped to 0..255. With pad 14 and w
                            // 300, a tap at x = 164 gives (150/300)*255 = 127.5.
                            val newX = ((pos.x - padLocal) / w * 255f).coerceIn(0f, 255f)
                            val newY = ((1f - (pos.y - padLocal) / h) * 255f).coerceIn(0f, 255f)
                            // New points need x between 4 and 251, so a tap near either edge
                            // cannot crowd the fixed endpoints, and at least 1 unit from every
                            // existing point so the drag limits stay ordered.
                            if (newX >= 4f && newX <= 251f && points.none { abs(it.x - newX) < 1f }) {
                                // Sorting keeps points ordered by x, and indexOf then finds the
                                // new point's slot; the 1-unit gap check means no other point can
                                // share its value.
                                val newPt = Offset(newX, newY)
                                points.add(newPt)
                                points.sortBy { it.x }
                                closestIdx = points.indexOf(newPt)
                                selectedIndex.intValue = closestIdx
                                // If the tap was rejected, closestIdx stays -1 and the drag loop
                                // below only consumes events.
                                currentOnCurveChanged.value()
                            }
                        }

                        // Follows the same pointer until it lifts or disappears from the event;
                        // each move rewrites the selected point and notifies.
                        while (true) {
                            val currentEvent = awaitPointerEvent()
                            val change = currentEvent.changes.firstOrNull { it.id == down.id }
                            if (change == null || !change.pressed) break

                            change.consume()

                            // Bounds check because the list can be shrunk by reset or delete while
                            // a drag is in progress.
                            if (closestIdx >= 0 && closestIdx < points.size) {
                                // Limits keep x at least 1 unit inside both neighbours so the sort
                                // order survives the drag. Example: neighbours at 100 and 140
                                // restrict x to 101..139.
                                val leftLimit = if (closestIdx == 0) 0f else (points[closestIdx - 1].x + 1f).coerceAtMost(255f)
                                val rightLimit = if (closestIdx == points.size - 1) 255f else (points[closestIdx + 1].x - 1f).coerceAtLeast(0f)

                                // The first and last points keep x pinned at 0 and 255; only their
                                // output value moves.
                                val newX = if (closestIdx == 0) 0f else if (closestIdx == points.size - 1) 255f else {
                                    val px = change.position.x
                                    (( (px - padLocal).toFloat() / w * 255f).coerceIn(leftLimit, rightLimit))
                                }
                                val py = change.position.y
                                val newY = (1f - (py - padLocal).toFloat() / h) * 255f
                                val clampedY = newY.coerceIn(0f, 255f)

                                // Replacing the element rather than mutating it is what lets
                                // readers of the list see the new value.
                                points[closestIdx] = Offset(newX, clampedY)
                                currentOnCurveChanged.value()
                            }
                        }
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Same padding and plot-area math as the pointer handler, so drawn nodes sit where
                // hits are tested.
                val pad = 14.dp.toPx()
                val w = (size.width - pad * 2f).coerceAtLeast(1f)
                val h = (size.height - pad * 2f).coerceAtLeast(1f)

                // Draw helper grid lines
                for (i in 1..3) {
                    // Three interior lines at each quarter of the width and height split the plot
                    // into a 4x4 grid.
                    val x = pad + (w / 4f) * i
                    val y = pad + (h / 4f) * i
                    drawLine(morandi.border.copy(alpha = 0.5f), Offset(x, pad), Offset(x, pad + h), strokeWidth = 1f)
                    drawLine(morandi.border.copy(alpha = 0.5f), Offset(pad, y), Offset(pad + w, y), strokeWidth = 1f)
                }

                // Diagonal baseline
                drawLine(
                    color = morandi.subText.copy(alpha = 0.25f),
                    start = Offset(pad, pad + h),
                    end = Offset(pad + w, pad),
                    strokeWidth = 1.2f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f))
                )

                // Draw ghost curves of the other channels
                for (chan in 0..3) {
                    // Channels without a stored list are skipped, so only channels that have been
                    // opened show a ghost curve.
                    if (chan == activeChannel) continue
                    val otherPts = channelPoints[chan] ?: continue
                    val ghostColor = when (chan) {
                        1 -> Color(0xFFFF5252).copy(alpha = 0.35f)
                        2 -> Color(0xFF4CAF50).copy(alpha = 0.35f)
                        3 -> Color(0xFF448AFF).copy(alpha = 0.35f)
                        else -> morandi.accent.copy(alpha = 0.25f)
                    }
                    val ghostPath = Path()
                    // 64 segments give 65 samples, one about every 3.98 input units, coarser than
                    // the active curve.
                    val segments = 64
                    for (i in 0..segments) {
                        val inVal = i * 255f / segments
                        // Ghost and main curves use the same evaluator on the control points, so
                        // the ghost matches what that channel draws when active.
                        val outVal = evaluateSteffenSpline(otherPts, inVal)
                        val sx = pad + (inVal / 255f) * w
                        val sy = pad + (1f - outVal / 255f) * h
                        if (i == 0) ghostPath.moveTo(sx, sy) else ghostPath.lineTo(sx, sy)
                    }
                    drawPath(
                        path = ghostPath,
                        color = ghostColor,
                        style = Stroke(width = 1.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                    )
                }

                // Main curve and shadow area
                val curvePath = Path()
                // The fill path starts at the bottom-left corner, follows the curve and closes
                // along the bottom edge, shading the area under the curve.
                val fillPath = Path()
                // 100 segments give 101 samples, one every 2.55 input units from 0 to 255.
                val segments = 100
                val screenBottom = pad + h
                fillPath.moveTo(pad, screenBottom)

                for (i in 0..segments) {
                    val inVal = i * 255f / segments
                    val outVal = evaluateSteffenSpline(points, inVal)
                    val sx = pad + (inVal / 255f) * w
                    val sy = pad + (1f - outVal / 255f) * h

                    if (i == 0) curvePath.moveTo(sx, sy) else curvePath.lineTo(sx, sy)
                    fillPath.lineTo(sx, sy)
                }
                fillPath.lineTo(pad + w, screenBottom)
                fillPath.close()

                // The fill fades from 15% channel colour at the top of the plot to 1% at the
                // bottom.
                drawPath(fillPath, brush = Brush.verticalGradient(
                    colors = listOf(channelColor.copy(alpha = 0.15f), channelColor.copy(alpha = 0.01f)),
                    startY = pad,
                    endY = screenBottom
                ))

                drawPath(
                    path = curvePath,
                    color = channelColor,
                    style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                )

                // Draw nodes
                points.forEachIndexed { idx, pt ->
                    val isSel = idx == selectedIndex.intValue
                    // Same value-to-screen mapping as the hit test, so taps within 32dp of this
                    // centre select the node.
                    val sx = pad + (pt.x / 255f) * w
                    val sy = pad + (1f - pt.y / 255f) * h

                    // Each node is an outer disc plus an inner dot; the selected one is larger and
                    // swaps colours, so it reads as filled channel colour with a white centre.
                    val dotRadius = if (isSel) 6.5.dp else 4.5.dp
                    drawCircle(
                        color = if (isSel) channelColor else morandi.bg,
                        radius = dotRadius.toPx(),
                        center = Offset(sx, sy)
                    )
                    drawCircle(
                        color = if (isSel) Color.White else channelColor,
                        radius = (if (isSel) 4f else 3f).dp.toPx(),
                        center = Offset(sx, sy)
                    )
                }
            }
        }

        // Current Selection Info Row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 2.dp, end = 2.dp, top = 2.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Guards against -1 and against an index past the end of the list.
            val selectedPoint = if (selectedIndex.intValue in points.indices) points[selectedIndex.intValue] else null
            if (selectedPoint != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Input and output are shown rounded to whole values.
                    Text(
                        text = stringResource(R.string.curves_in_out, selectedPoint.x.roundToInt(), selectedPoint.y.roundToInt()),
                        color = morandi.text,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )

                    // Delete point button for middle points
                    if (selectedIndex.intValue > 0 && selectedIndex.intValue < points.size - 1) {
                        // Only interior points get a delete action, so the two endpoints cannot be
                        // removed from here.
                        Text(
                            text = stringResource(R.string.curves_delete_point),
                            color = Color(0xFFFF5252),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.noRippleClickable {
                                // Selection is cleared after removal because later indices shift
                                // down by one.
                                points.removeAt(selectedIndex.intValue)
                                selectedIndex.intValue = -1
                                currentOnCurveChanged.value()
                            }
                        )
                    }
                }
            } else {
                Text(
                    text = stringResource(R.string.curves_hint),
                    color = morandi.subText,
                    fontSize = 10.sp
                )
            }

            // Reset Channel button
            Text(
                text = stringResource(R.string.curves_reset_channel),
                color = morandi.accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.noRippleClickable {
                    // The list is cleared and refilled in place rather than replaced, so the
                    // object already stored in channelPoints and remembered above stays the one
                    // being edited.
                    points.clear()
                    points.addAll(listOf(Offset(0f, 0f), Offset(255f, 255f)))
                    selectedIndex.intValue = -1
                    currentOnCurveChanged.value()
                }
            )
        }
    }
}
