package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.applyHsbPreview
import com.ralvalor.paint.model.AdjustmentConfig
import com.ralvalor.paint.ui.components.ReSlider
import com.ralvalor.paint.ui.components.noRippleClickable
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

/** Filter ids of FilterAdjustPage: hue/saturation/brightness, curves, gradient map. */
internal const val FILTER_HSB = 0
internal const val FILTER_CURVES = 13
internal const val FILTER_GRADIENT_MAP = 30

internal class LayerFilterDef(val id: Int, val nameRes: Int)

/** The filters the filter card offers. */
internal val layerFilters = listOf(
    LayerFilterDef(FILTER_HSB, R.string.shortcut_def_filter_hsv),
    LayerFilterDef(FILTER_CURVES, R.string.shortcut_def_filter_curves),
    LayerFilterDef(FILTER_GRADIENT_MAP, R.string.filter_gradient_map),
)

/** The values of FilterAdjustPage's controls; their defaults are the ones its reset puts back. */
class FilterAdjustState {
    var isPreview by mutableStateOf(true)
    var reverseGradient by mutableStateOf(false)
    var adjustmentLutSnapshot: ByteArray? = null
    val curveChannels: SnapshotStateMap<Int, MutableList<Offset>> = mutableStateMapOf<Int, MutableList<Offset>>().apply {
        for (c in 0..3) put(c, mutableStateListOf(Offset(0f, 0f), Offset(255f, 255f)))
    }
    val customGradStops = mutableStateListOf(
        CustomGradStop(1L, 0.00f, Color(0xFF2C0B38)),
        CustomGradStop(2L, 0.35f, Color(0xFFB82E55)),
        CustomGradStop(3L, 0.70f, Color(0xFFE88A35)),
        CustomGradStop(4L, 1.00f, Color(0xFFFFF6A5)),
    )
    var hue = 0f; var sat = 1f; var bright = 1f; var contrast = 1f; var cr = 0f; var mg = 0f; var yb = 0f
    var blurRadius = 8f; var motionAngle = 0f; var motionDist = 12f; var sharpenAmt = 1f; var mosaicSize = 10f
    var noiseAmt = 20f; var glitchOffset = 8f
    var levelBlack = 0f; var levelWhite = 255f; var levelGamma = 1f
    var tempVal = 0f; var tintVal = 0f; var thresholdVal = 128f; var posterizeLevels = 4f
    var bloomThresh = 180f; var bloomRadius = 15f; var bloomIntensity = 1.2f
    var shadowAngle = 45f; var shadowDist = 12f; var shadowRadius = 10f; var shadowOpacity = 0.6f
    var oilRadius = 3f; var radialBlurAmt = 15f
    var halftoneDotSize = 10f
    var exposureVal = 0f; var exposureGamma = 1f
    var edgeGlowStrength = 2f; var defocusRadius = 8f
    var lumOpacityInvert = false
    var shadowBoost = 30f; var highlightReduce = 30f
    var vibranceAmt = 40f
    var colorToAlphaTarget = 0xFFFFFF; var colorToAlphaTol = 20f; var colorToAlphaSmooth = 15f
    var rippleAmp = 10f; var rippleFreq = 12f
    var twirlAngle = 90f; var twirlRadius = 150f
    var surfaceBlurRadius = 6f; var surfaceBlurThresh = 25f
    var scanlineSpacing = 4f; var scanlineIntensity = 40f
}

/** One numeric parameter of a filter: its label, how it is read and set, its range and unit. */
internal class FilterParamDef(
    val name: String,
    val getter: (FilterAdjustState) -> Float,
    val setter: (FilterAdjustState, Float) -> Unit,
    val range: ClosedFloatingPointRange<Float>,
    val unit: String,
)

/** The numeric parameters of [filterId]; curves and gradient map have none (they are edited as a curve and stops). */
@Composable
internal fun filterParamDefinitions(filterId: Int): List<FilterParamDef> = when (filterId) {
    FILTER_HSB -> listOf(
        FilterParamDef(stringResource(R.string.blend_hue), { it.hue }, { s, v -> s.hue = v }, -180f..180f, "°"),
        FilterParamDef(stringResource(R.string.blend_saturation), { it.sat * 100f }, { s, v -> s.sat = v / 100f }, 0f..200f, "%"),
        FilterParamDef(stringResource(R.string.blend_value), { it.bright * 100f }, { s, v -> s.bright = v / 100f }, 0f..200f, "%"),
    )
    else -> emptyList()
}

/** The four numbers an adjustment layer keeps for [filterId]; null for filters without numbers. */
internal class AdjustParams(val p1: Double, val p2: Double, val p3: Double, val p4: Double)

internal fun adjustParamsOf(state: FilterAdjustState, filterId: Int): AdjustParams? = when (filterId) {
    FILTER_HSB -> AdjustParams(state.hue.toDouble(), state.sat.toDouble(), state.bright.toDouble(), 0.0)
    else -> null
}

/** Puts an adjustment layer's stored settings into the controls. */
internal fun applyConfigToState(cfg: AdjustmentConfig, state: FilterAdjustState) {
    when (cfg.filterId) {
        FILTER_HSB -> { state.hue = cfg.p1.toFloat(); state.sat = cfg.p2.toFloat(); state.bright = cfg.p3.toFloat() }
        FILTER_CURVES, FILTER_GRADIENT_MAP -> state.adjustmentLutSnapshot = cfg.lut
    }
}

/** The preview of a filter that has numeric parameters, on the layers at [indices]. */
internal fun dispatchFilterPreview(model: PaintViewModel, indices: List<Int>, filterId: Int, state: FilterAdjustState) {
    when (filterId) {
        FILTER_HSB -> model.applyHsbPreview(indices, state.hue, state.sat, state.bright)
    }
}

/** The curves as one table: red, green and blue (256 entries each), the master curve applied first. */
internal fun buildAdjustmentCurvesLut(state: FilterAdjustState): ByteArray {
    val defPts = listOf(Offset(0f, 0f), Offset(255f, 255f))
    val m = calculateMonotoneCubicSplineLUT(state.curveChannels[0] ?: defPts)
    val out = ByteArray(768)
    for (c in 0..2) {
        val lut = calculateMonotoneCubicSplineLUT(state.curveChannels[c + 1] ?: defPts)
        for (i in 0 until 256) out[c * 256 + i] = lut[m[i].toInt() and 0xFF]
    }
    return out
}

/** The gradient as one table: 256 entries of A, R, G, B bytes. */
internal fun buildAdjustmentGradientLut(state: FilterAdjustState): ByteArray {
    val lut = generateGradientLUTFromStops(state.customGradStops, state.reverseGradient)
    val out = ByteArray(1024)
    for (i in 0 until 256) for (b in 0..3) out[i * 4 + b] = (lut[i] ushr (24 - 8 * b)).toByte()
    return out
}

/**
 * The curve through [points] (x and y in 0..255) at [x]: Steffen's monotone cubic, which never
 * overshoots between points; before the first point and after the last the curve is flat.
 */
fun evaluateSteffenSpline(points: List<Offset>, x: Float): Float {
    val p = points.sortedBy { it.x }
    if (p.isEmpty()) return x
    if (p.size == 1 || x <= p.first().x) return p.first().y
    if (x >= p.last().x) return p.last().y
    val n = p.size
    val h = FloatArray(n - 1) { (p[it + 1].x - p[it].x).coerceAtLeast(1e-3f) }
    val s = FloatArray(n - 1) { (p[it + 1].y - p[it].y) / h[it] }
    val d = FloatArray(n) { i ->
        when (i) {
            0 -> s[0]
            n - 1 -> s[n - 2]
            else -> {
                val pi = (s[i - 1] * h[i] + s[i] * h[i - 1]) / (h[i - 1] + h[i])
                (sign(s[i - 1]) + sign(s[i])) * min(min(abs(s[i - 1]), abs(s[i])), 0.5f * abs(pi))
            }
        }
    }
    val k = (0 until n - 1).first { x < p[it + 1].x }
    val t = x - p[k].x
    val a = (d[k] + d[k + 1] - 2f * s[k]) / (h[k] * h[k])
    val b = (3f * s[k] - 2f * d[k] - d[k + 1]) / h[k]
    return ((a * t + b) * t + d[k]) * t + p[k].y
}

/** The curve through [points] as a 256-entry table. */
fun calculateMonotoneCubicSplineLUT(points: List<Offset>): ByteArray =
    ByteArray(256) { evaluateSteffenSpline(points, it.toFloat()).roundToInt().coerceIn(0, 255).toByte() }

/**
 * The controls of [filterId]: the curve graph, the gradient editor, or a slider a parameter (its
 * label opens a dialog to type the value). Every change asks for a new preview.
 */
@Composable
fun FilterAdjustControls(
    state: FilterAdjustState,
    filterId: Int,
    paramTick: Int,
    onParamTick: (Int) -> Unit,
    onEditParam: (Int) -> Unit,
    onParamChanged: () -> Unit,
    onCurvesChanged: () -> Unit,
    onGradientChanged: () -> Unit,
) {
    when (filterId) {
        FILTER_CURVES -> {
            var channel by remember { mutableIntStateOf(0) }
            RealCurvesGraph(state.curveChannels, channel, { channel = it }, onCurvesChanged)
        }
        FILTER_GRADIENT_MAP -> CustomGradientEditor(
            state.customGradStops, state.reverseGradient,
            { state.reverseGradient = !state.reverseGradient; onGradientChanged() }, onGradientChanged,
        )
        else -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            filterParamDefinitions(filterId).forEachIndexed { i, def ->
                // paramTick is read so a changed value shows at once.
                val v = paramTick.let { def.getter(state) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(def.name, color = morandi.subText, fontSize = 11.sp, modifier = Modifier.width(72.dp).noRippleClickable { onEditParam(i) })
                    ReSlider(
                        (v - def.range.start) / (def.range.endInclusive - def.range.start),
                        { f ->
                            def.setter(state, def.range.start + f * (def.range.endInclusive - def.range.start))
                            onParamTick(paramTick + 1)
                            onParamChanged()
                        },
                        Modifier.weight(1f),
                    )
                    Text("${v.roundToInt()}${def.unit}", color = morandi.text, fontSize = 11.sp,
                        modifier = Modifier.width(48.dp).padding(start = 6.dp).noRippleClickable { onEditParam(i) })
                }
            }
        }
    }
}
