package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.composed

// The colour pages' shared parts: colour-model conversion, the hue rainbow, the compact slider,
// the swatch rows and the wheel and sphere pages.

/** Hue 0..360, s and v (or l for the "HSL" model) 0..1 to an ARGB int. */
fun hsvModelToRgb(h: Float, s: Float, v: Float, model: String): Int {
    if (model.equals("HSL", ignoreCase = true)) {
        val vv = v + s * min(v, 1f - v)
        val ss = if (vv == 0f) 0f else 2f * (1f - v / vv)
        return android.graphics.Color.HSVToColor(floatArrayOf(h, ss, vv))
    }
    return android.graphics.Color.HSVToColor(floatArrayOf(h, s, v))
}

/** The inverse of [hsvModelToRgb]: [hue, s, v or l]. */
fun rgbToHsvModel(rgb: Int, model: String): FloatArray {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(rgb, hsv)
    if (model.equals("HSL", ignoreCase = true)) {
        val l = hsv[2] * (1f - hsv[1] / 2f)
        val sl = if (l == 0f || l == 1f) 0f else (hsv[2] - l) / min(l, 1f - l)
        return floatArrayOf(hsv[0], sl, l)
    }
    return hsv
}

val rainbowHueColors: List<Color> = (0..6).map { hueToPureColor(it * 60f) }

fun hueToPureColor(hue: Float): Color = Color(android.graphics.Color.HSVToColor(floatArrayOf(hue % 360f, 1f, 1f)))

private fun hexColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color.Transparent)

/** A labelled slider from 0 to [max] over a gradient track, with the value shown beside it. */
@Composable
fun CompactHsvSlider(
    label: String, value: Float, max: Float, trackColors: List<Color>,
    onInteractionStart: () -> Unit, onInteractionEnd: () -> Unit,
    onValueChange: (Float) -> Unit, suffix: String = "",
) {
    Row(Modifier.fillMaxWidth().height(26.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = morandi.text, fontSize = 11.sp, modifier = Modifier.width(14.dp))
        Canvas(
            Modifier.weight(1f).height(18.dp).clip(RoundedCornerShape(9.dp))
                .pointerInput(max) {
                    fun at(x: Float) = onValueChange((x / size.width).coerceIn(0f, 1f) * max)
                    detectTapGestures(onPress = { onInteractionStart(); at(it.x); tryAwaitRelease(); onInteractionEnd() })
                }
                .pointerInput(max) {
                    fun at(x: Float) = onValueChange((x / size.width).coerceIn(0f, 1f) * max)
                    detectDragGestures(
                        onDragStart = { onInteractionStart(); at(it.x) },
                        onDragEnd = onInteractionEnd, onDragCancel = onInteractionEnd,
                    ) { change, _ -> at(change.position.x) }
                }
        ) {
            drawRect(Brush.horizontalGradient(trackColors))
            val x = (value / max).coerceIn(0f, 1f) * size.width
            drawCircle(Color.White, radius = size.height / 2.6f, center = Offset(x, size.height / 2))
        }
        Text("${value.roundToInt()}$suffix", color = morandi.subText, fontSize = 11.sp, modifier = Modifier.width(34.dp))
    }
}

/** One round swatch; tapping it picks its colour. */
@Composable
private fun Swatch(hex: String, selected: Boolean, onClick: () -> Unit, onLongClick: (() -> Unit)? = null) {
    @OptIn(ExperimentalFoundationApi::class)
    Box(
        Modifier.size(24.dp).clip(CircleShape).background(hexColor(hex))
            .border(if (selected) 2.dp else 1.dp, if (selected) morandi.accent else morandi.subText.copy(alpha = .4f), CircleShape)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .semantics { contentDescription = hex }
    )
}

/** The default palette's colours under a colour page. */
@Composable
fun BottomQuickSwatchesSection(vm: PaintViewModel, brushColor: String, onColorSelected: (String) -> Unit) {
    val colors = vm.getDefaultPalette()?.colors ?: return
    @OptIn(ExperimentalLayoutApi::class)
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        colors.forEach { hex -> Swatch(hex, hex.equals(brushColor, ignoreCase = true), { onColorSelected(hex) }) }
    }
}

/** A palette's swatches: tap picks, long press removes, the last cell adds the brush colour. */
@Composable
fun SquarePaletteSwatchesGrid(
    colors: List<String>, brushColor: String, onColorSelected: (String) -> Unit,
    onColorRemoved: (Int) -> Unit, onAddColor: () -> Unit,
) {
    @OptIn(ExperimentalLayoutApi::class)
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        colors.forEachIndexed { i, hex ->
            Swatch(hex, hex.equals(brushColor, ignoreCase = true), { onColorSelected(hex) }, { onColorRemoved(i) })
        }
        Box(Modifier.size(24.dp).clip(CircleShape).border(1.dp, morandi.subText, CircleShape).clickable(onClick = onAddColor)) {
            Text("+", color = morandi.text, modifier = Modifier.align(androidx.compose.ui.Alignment.Center))
        }
    }
}

/** Asks for a "#RRGGBB" value. */
@Composable
fun HexInputDialog(initial: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onConfirm(text.trim()); onDismiss() }) { Text(stringResource(R.string.common_confirm)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.common_cancel)) } },
        text = { TextField(text, { text = it }, singleLine = true) },
    )
}

/** A tap runs [onTap]; a drag reports the drop callbacks (when given). */
fun Modifier.tapOrDragGesture(
    onTap: () -> Unit,
    onDropStart: ((Offset) -> Unit)?, onDropMove: ((Offset) -> Unit)?,
    onDropEnd: ((Offset) -> Unit)?, onDropCancel: (() -> Unit)?,
): Modifier = pointerInput(onTap) { detectTapGestures(onTap = { onTap() }) }.then(
    // The drop positions are in the window's (root) pixels, where the canvas under them is.
    if (onDropStart == null) Modifier else Modifier.composed {
        val origin = remember { arrayOf(Offset.Zero) }
        onGloballyPositioned { origin[0] = it.positionInRoot() }.pointerInput(onDropStart) {
            var last = Offset.Zero
            detectDragGestures(
                onDragStart = { last = origin[0] + it; onDropStart(last) },
                onDragEnd = { onDropEnd?.invoke(last) },
                onDragCancel = { onDropCancel?.invoke() },
            ) { change, _ -> last = origin[0] + change.position; onDropMove?.invoke(last) }
        }
    }
)

/** The wheel page: a hue ring (angle) around a saturation disc (radius), with S and V sliders. */
@Composable
fun WheelColorPage(
    vm: PaintViewModel, hue: Float, sat: Float, valB: Float,
    onHue: (Float) -> Unit, onSatVal: (Float, Float) -> Unit, onSat: (Float) -> Unit, onVal: (Float) -> Unit,
    onInteractionStart: () -> Unit, onInteractionEnd: () -> Unit,
) {
    val latestValB by rememberUpdatedState(valB)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Canvas(
            Modifier.fillMaxWidth().aspectRatio(1f).pointerInput(Unit) {
                fun at(p: Offset) {
                    val c = Offset(size.width / 2f, size.height / 2f)
                    val r = min(c.x, c.y)
                    val d = hypot(p.x - c.x, p.y - c.y)
                    val a = ((Math.toDegrees(atan2((p.y - c.y).toDouble(), (p.x - c.x).toDouble())) + 360.0) % 360.0).toFloat()
                    if (d > r * 0.8f) onHue(a) else { onHue(a); onSatVal((d / (r * 0.8f)).coerceIn(0f, 1f), latestValB) }
                }
                detectDragGestures(onDragStart = { onInteractionStart(); at(it) }, onDragEnd = onInteractionEnd,
                    onDragCancel = onInteractionEnd) { change, _ -> at(change.position) }
            }.pointerInput(Unit) {
                detectTapGestures { p ->
                    val c = Offset(size.width / 2f, size.height / 2f)
                    val r = min(c.x, c.y)
                    val a = ((Math.toDegrees(atan2((p.y - c.y).toDouble(), (p.x - c.x).toDouble())) + 360.0) % 360.0).toFloat()
                    val d = hypot(p.x - c.x, p.y - c.y)
                    onHue(a)
                    if (d <= r * 0.8f) onSatVal((d / (r * 0.8f)).coerceIn(0f, 1f), latestValB)
                }
            }
        ) {
            val r = size.minDimension / 2f
            drawCircle(Brush.sweepGradient(rainbowHueColors, center), radius = r)
            drawCircle(Color(hsvModelToRgb(hue, 0f, valB, vm.colorModel)), radius = r * 0.8f)
            drawCircle(Brush.radialGradient(listOf(Color(hsvModelToRgb(hue, 0f, valB, vm.colorModel)), Color(hsvModelToRgb(hue, 1f, valB, vm.colorModel))), center, r * 0.8f), radius = r * 0.8f)
        }
        CompactHsvSlider("S", sat * 100f, 100f, listOf(Color(hsvModelToRgb(hue, 0f, valB, vm.colorModel)), Color(hsvModelToRgb(hue, 1f, valB, vm.colorModel))), onInteractionStart, onInteractionEnd, { onSat(it / 100f) }, suffix = "%")
        CompactHsvSlider("V", valB * 100f, 100f, listOf(Color.Black, Color(hsvModelToRgb(hue, sat, 1f, vm.colorModel))), onInteractionStart, onInteractionEnd, { onVal(it / 100f) }, suffix = "%")
        BottomQuickSwatchesSection(vm, vm.brushColor) { hex -> com.ralvalor.paint.core.updateBrushColor(vm, hex) }
    }
}

/** The sphere page: shades of the base colour (from shadow to light) in a row; tapping one picks it. */
@Composable
fun ColorShadingSpherePage(vm: PaintViewModel, onColorSelected: (String) -> Unit, onInteractionStart: () -> Unit, onInteractionEnd: () -> Unit) {
    val base = runCatching { android.graphics.Color.parseColor(vm.colorSphereBaseHex) }.getOrDefault(android.graphics.Color.parseColor(vm.brushColor.ifEmpty { "#000000" }))
    val hsv = FloatArray(3).also { android.graphics.Color.colorToHSV(base, it) }
    val shades = (0 until 9).map { i ->
        val v = 0.1f + i * 0.1125f
        String.format("#%06X", 0xFFFFFF and android.graphics.Color.HSVToColor(floatArrayOf(hsv[0], hsv[1] * (1f - (i / 16f)), v)))
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        shades.forEach { hex -> Swatch(hex, hex.equals(vm.brushColor, ignoreCase = true), { onInteractionStart(); onColorSelected(hex); onInteractionEnd() }) }
    }
}
