/*
 * Provides the pen settings interface: a pressure curve preview and editor, plus per-brand option
 * dialogs. evaluateSpline turns control points into an output pressure, and both the preview graph
 * and the test pad draw through it, so the graph and the ink widths show the same mapping. The
 * editor hands its points and callback to a pointer handler through updated state. Point edits and
 * preset picks leave the dialog only through onPointsChange and onPresetChange. The brand dialogs
 * share one frame and a switch row bound to a boolean preference, which is read when the row first
 * composes and written on each toggle.
 */
package com.ralvalor.paint.ui.home.stylus

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.prefs
import com.ralvalor.paint.ui.components.ReSwitch
import com.ralvalor.paint.ui.theme.Theme

/**
 * The output of the pressure curve through [points] (x sorted, 0..1) at [x]: monotone cubic
 * (Fritsch-Carlson) between the points, so the curve never overshoots them.
 */
fun evaluateSpline(points: List<Offset>, x: Float): Float {
    // With no points the curve is the identity, returned unclamped. One point gives a flat curve
    // at its y. An x at or beyond either end point takes that end's y, clamped to 0..1.
    if (points.isEmpty()) return x
    if (points.size == 1 || x <= points.first().x) return points.first().y.coerceIn(0f, 1f)
    if (x >= points.last().x) return points.last().y.coerceIn(0f, 1f)
    val n = points.size
    // d holds each segment's slope. The 1e-6 floor on the run avoids dividing by zero when two
    // points share an x.
    val d = FloatArray(n - 1) { i -> (points[i + 1].y - points[i].y) / (points[i + 1].x - points[i].x).coerceAtLeast(1e-6f) }
    // m holds one tangent per point. End points take their segment's slope. Inner points take the
    // harmonic mean of the two neighbouring slopes, or 0 where the slopes change sign or one is
    // flat, which keeps every segment monotone. With two points both tangents equal the single
    // slope, so the result is a straight line.
    val m = FloatArray(n) { i ->
        when (i) {
            0 -> d[0]
            n - 1 -> d[n - 2]
            else -> if (d[i - 1] * d[i] <= 0f) 0f else 2f / (1f / d[i - 1] + 1f / d[i])
        }
    }
    // k is the first segment whose right end is at or past x. The early returns ensure x is below
    // the last point's x, so a match always exists.
    val k = (0 until n - 1).first { x <= points[it + 1].x }
    val h = points[k + 1].x - points[k].x
    // t is x's position within segment k, on 0..1.
    val t = (x - points[k].x) / h
    val t2 = t * t
    val t3 = t2 * t
    // This is the cubic Hermite blend of the segment's end values and tangents. Example with
    // points (0,0), (0.5,0.8), (1,1) at x = 0.25: d = [1.6, 0.4], m = [1.6, 0.64, 0.4], k = 0, h =
    // 0.5 and t = 0.5. So y = 0.125·0.5·1.6 + 0.5·0.8 − 0.125·0.5·0.64 = 0.1 + 0.4 − 0.04 = 0.46.
    val y = (2 * t3 - 3 * t2 + 1) * points[k].y + (t3 - 2 * t2 + t) * h * m[k] +
        (-2 * t3 + 3 * t2) * points[k + 1].y + (t3 - t2) * h * m[k + 1]
    // The final clamp keeps the output in 0..1 even when control points lie outside that range.
    return y.coerceIn(0f, 1f)
}

/**
 * Each preset id is paired with its label resource. CUSTOM is not in this list and is appended
 * only when the chips are drawn.
 */
private val curvePresets = listOf(
    "LINEAR" to R.string.stylus_curve_preset_linear,
    "SOFT" to R.string.stylus_curve_preset_soft,
    "HARD" to R.string.stylus_curve_preset_hard,
    "SCURVE" to R.string.stylus_curve_preset_scurve,
)

private fun DrawScope.drawCurve(points: List<Offset>, grid: Color, line: Color) {
    // The frame is drawn first, then a polyline through 65 samples of the curve at x = 0, 1/64, …
    // 1.
    drawRect(grid, style = Stroke(1.dp.toPx()))
    val path = Path()
    for (i in 0..64) {
        val x = i / 64f
        // The y axis is flipped because canvas y grows downward; on a 120 px high canvas, an
        // output of 0.75 lands at y = 30.
        val p = Offset(x * size.width, (1f - evaluateSpline(points, x)) * size.height)
        if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
    }
    drawPath(path, line, style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round))
}

@Composable
private fun PresetChips(preset: String, onPresetChange: (String) -> Unit) {
    val t = Theme.current
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        (curvePresets + ("CUSTOM" to R.string.stylus_curve_preset_custom)).forEach { (id, label) ->
            val on = id == preset
            Text(
                stringResource(label), color = if (on) t.onAccent else t.text, fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(if (on) t.accent else t.panelHi)
                    .clickable(enabled = id != "CUSTOM") { onPresetChange(id) }.padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}

/** The curve as a small graph with the preset choice under it. */
@Composable
fun CompactPressureCurveCard(
    controlPoints: List<Offset>,
    preset: String,
    onPresetChange: (String) -> Unit,
    onDetailClick: () -> Unit,
    onHelpClick: () -> Unit,
) {
    val t = Theme.current
    Column {
        // Tapping the graph and tapping the edit button both call onDetailClick. The frame uses
        // the border color and the curve uses accent.
        Canvas(Modifier.fillMaxWidth().height(120.dp).clickable(onClick = onDetailClick)) { drawCurve(controlPoints, t.border, t.accent) }
        Spacer(Modifier.height(10.dp))
        PresetChips(preset, onPresetChange)
        Row {
            TextButton(onClick = onDetailClick) { Text(stringResource(R.string.stylus_curve_edit_btn), color = t.accent) }
            TextButton(onClick = onHelpClick) { Text(stringResource(R.string.stylus_curve_help_title), color = t.subText) }
        }
    }
}

@Composable
fun PressureCurveHelpDialog(onDismiss: () -> Unit) {
    val t = Theme.current
    // The only button dismisses, just as tapping outside does.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.stylus_curve_help_title)) },
        text = { Text(stringResource(R.string.stylus_curve_help_content)) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.stylus_curve_i_know), color = t.accent) } },
        containerColor = t.bg, titleContentColor = t.text, textContentColor = t.subText,
    )
}

/** The curve editor (drag, add, double-tap to remove points) and a test pad drawn through it. */
@Composable
fun PressureCurveDetailDialog(
    controlPoints: List<Offset>,
    activePreset: String,
    onPointsChange: (List<Offset>) -> Unit,
    onPresetChange: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val t = Theme.current
    // The gesture loop below is keyed on Unit and never restarts, so it reads the points and the
    // callback through these updated states. Without them it would keep working on the first list
    // it saw.
    val points = rememberUpdatedState(controlPoints)
    val onChanged = rememberUpdatedState(onPointsChange)
    // Tap and drag bookkeeping for the pointer handler; the index states start at -1 and the tap
    // time at 0.
    val lastTapIndex = remember { mutableIntStateOf(-1) }
    val lastTapTime = remember { mutableStateOf(0L) }
    val dragging = remember { mutableIntStateOf(-1) }
    // raw and mapped feed the percent label under the pad. current and strokes hold the stroke in
    // progress and the finished ones. All four are passed to the pad's pointer handler.
    val raw = remember { mutableFloatStateOf(0f) }
    val mapped = remember { mutableFloatStateOf(0f) }
    val current = remember { mutableStateOf<List<TestStrokePoint>?>(null) }
    val strokes = remember { mutableStateOf<List<TestStroke>>(emptyList()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.stylus_curve_mapping)) },
        text = {
            Column {
                Text(stringResource(R.string.stylus_curve_drag_hint), color = t.subText, fontSize = 12.sp)
                Canvas(
                    Modifier.fillMaxWidth().aspectRatio(1f).padding(vertical = 8.dp).pointerInput(Unit) {
                        awaitEachGesture { handlePressureCurvePointer(points, lastTapIndex, lastTapTime, onChanged, dragging) }
                    },
                ) {
                    // The drawing reads controlPoints directly rather than the updated state, so
                    // it redraws on each recomposition. Each point is drawn at (x·width, (1 −
                    // y)·height).
                    drawCurve(controlPoints, t.border, t.accent)
                    controlPoints.forEach { drawCircle(t.text, 5.dp.toPx(), Offset(it.x * size.width, (1f - it.y) * size.height)) }
                }
                PresetChips(activePreset, onPresetChange)
                Text(stringResource(R.string.stylus_curve_scratchpad_title), color = t.text, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 10.dp))
                // Percentages are truncated, not rounded: 0.426 shows as 42%.
                Text("${(raw.floatValue * 100).toInt()}% → ${(mapped.floatValue * 100).toInt()}%", color = t.subText, fontSize = 12.sp)
                Canvas(
                    Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(8.dp)).background(t.panelHi)
                        .pointerInput(controlPoints, StylusTestStrokeCanvasHandler(controlPoints, raw, mapped, current, strokes)),
                ) {
                    (strokes.value.map { it.points } + listOfNotNull(current.value)).forEach { pts ->
                        pts.zipWithNext { a, b ->
                            drawLine(t.text, Offset(a.x, a.y), Offset(b.x, b.y), (1f + 8f * evaluateSpline(controlPoints, b.pressure)) * density, StrokeCap.Round)
                        }
                    }
                }
                // This clears only the finished strokes; the stroke in progress and the percent
                // label stay as they are.
                TextButton(onClick = { strokes.value = emptyList() }) { Text(stringResource(R.string.stylus_curve_clear_ink), color = t.subText) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_confirm), color = t.accent) } },
        containerColor = t.bg, titleContentColor = t.text, textContentColor = t.subText,
    )
}

/** One switch row of a pen dialog. */
@Composable
fun StylusDialogSwitchItem(title: String, description: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val t = Theme.current
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = if (enabled) t.text else t.subText, fontSize = 14.sp)
            Text(description, color = t.subText, fontSize = 12.sp)
        }
        // When disabled, the switch still shows checked, but its changes are dropped and the title
        // turns grey.
        ReSwitch(checked, { if (enabled) onCheckedChange(it) })
    }
}

/** A switch bound to a boolean setting in the view model's prefs. */
@Composable
private fun PrefSwitch(vm: PaintViewModel, key: String, title: Int, description: Int, default: Boolean = false) {
    // The pref is read once, when this row first composes. remember has no key, so a later write
    // by other code, or a different key, does not refresh it.
    var on by remember { mutableStateOf(vm.prefs().getBoolean(key, default)) }
    StylusDialogSwitchItem(stringResource(title), stringResource(description), on, true) {
        // Local state flips first so the switch redraws at once; then the value is stored under
        // the same key it was read from.
        on = it
        vm.prefs().edit().putBoolean(key, it).apply()
    }
}

@Composable
private fun BrandStylusDialog(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val t = Theme.current
    // This is the shared frame for the brand dialogs: content is laid out in a Column and the only
    // button dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(content = content) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_confirm), color = t.accent) } },
        containerColor = t.bg, titleContentColor = t.text, textContentColor = t.subText,
    )
}

@Composable
fun OppoStylusConfigDialog(vm: PaintViewModel, onDismiss: () -> Unit) =
    BrandStylusDialog(stringResource(R.string.stylus_oppo_title), onDismiss) {
        // Keys are plain strings, so a misspelled key reads and writes a separate setting that
        // starts from its default.
        PrefSwitch(vm, "oppoInPenHapticsEnabled", R.string.stylus_oppo_haptics_pen, R.string.stylus_oppo_haptics_pen_desc)
    }

@Composable
fun HuaweiStylusConfigDialog(vm: PaintViewModel, onDismiss: () -> Unit) =
    BrandStylusDialog(stringResource(R.string.stylus_huawei_title), onDismiss) {
        PrefSwitch(vm, "huaweiSideButtonErase", R.string.stylus_huawei_hold_eraser, R.string.stylus_huawei_hold_eraser_desc)
        PrefSwitch(vm, "huaweiHapticsEnabled", R.string.stylus_huawei_haptics_title, R.string.stylus_huawei_haptics_desc)
    }

@Composable
fun HonorStylusConfigDialog(vm: PaintViewModel, onDismiss: () -> Unit) =
    BrandStylusDialog(stringResource(R.string.stylus_honor_title), onDismiss) {
        PrefSwitch(vm, "honorSideButtonErase", R.string.stylus_honor_hold_eraser, R.string.stylus_honor_hold_eraser_desc)
        PrefSwitch(vm, "honorHapticsEnabled", R.string.stylus_honor_haptics_title, R.string.stylus_honor_haptics_desc)
    }

@Composable
fun SamsungStylusConfigDialog(vm: PaintViewModel, onDismiss: () -> Unit) =
    BrandStylusDialog(stringResource(R.string.stylus_samsung_title), onDismiss) {
        PrefSwitch(vm, "samsungSideButtonErase", R.string.stylus_samsung_hold_eraser, R.string.stylus_samsung_hold_eraser_desc)
    }

@Composable
fun XiaomiStylusConfigDialog(vm: PaintViewModel, onDismiss: () -> Unit) =
    BrandStylusDialog(stringResource(R.string.stylus_xiaomi_features), onDismiss) {
        // This dialog and the next reuse the generic hold-eraser labels but store under their own
        // keys.
        PrefSwitch(vm, "xiaomiSideButtonErase", R.string.stylus_generic_hold_eraser, R.string.stylus_generic_hold_eraser_desc)
    }

@Composable
fun VivoStylusConfigDialog(vm: PaintViewModel, onDismiss: () -> Unit) =
    BrandStylusDialog(stringResource(R.string.stylus_vivo_features), onDismiss) {
        PrefSwitch(vm, "vivoSideButtonErase", R.string.stylus_generic_hold_eraser, R.string.stylus_generic_hold_eraser_desc)
    }

@Composable
fun GenericStylusConfigDialog(vm: PaintViewModel, onDismiss: () -> Unit) =
    BrandStylusDialog(stringResource(R.string.stylus_generic_title), onDismiss) {
        // This is the only switch here that defaults to on when nothing is stored.
        PrefSwitch(vm, "genericStylusEnabled", R.string.stylus_generic_enable_protocol, R.string.stylus_generic_enable_protocol_desc, true)
        PrefSwitch(vm, "genericSideButtonErase", R.string.stylus_generic_hold_eraser, R.string.stylus_generic_hold_eraser_desc)
        // The shared switch is a ColumnScope extension, so it is invoked with this dialog's column
        // as its receiver.
        GenericStylusDialogItems.physicalEraserSwitch(this)
    }
