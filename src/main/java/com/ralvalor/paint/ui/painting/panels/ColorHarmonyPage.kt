/*
 * Builds the colour-harmony panel. A sub-tab row switches between a harmony wheel and a shading
 * sphere, and the wheel view derives a set of related hues from one base hue and the selected
 * harmony mode. The base hue and mode live in the PaintViewModel and are mirrored in local state,
 * so the wheel redraws at once while it is dragged. The hues become hex strings through the
 * current saturation, value and colour model, and those strings feed the swatches, the wheel
 * markers, brush selection and palette saving. HarmonyWheelCanvas draws the ring, the polygon of
 * harmony points and their markers, and turns taps and drags back into calls on the page's
 * callbacks.
 */
package com.ralvalor.paint.ui.painting.panels

import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateColorHarmonyBaseHue
import com.ralvalor.paint.core.updateColorHarmonyMode
import com.ralvalor.paint.core.updateColorSphereBaseHex
import com.ralvalor.paint.core.updateColorHarmonySubTab
import com.ralvalor.paint.core.addColorToPalette
import com.ralvalor.paint.core.updateBrushColor
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * 色彩配色页面 (Color Harmony Page)
 * 提供基于色彩学理论的配色方案
 */
@Composable
fun ColorHarmonyPage(
    vm: PaintViewModel,
    hue: Float,
    sat: Float,
    valB: Float,
    onHue: (Float) -> Unit,
    onSatVal: (Float, Float) -> Unit,
    onSat: (Float) -> Unit,
    onVal: (Float) -> Unit,
    onInteractionStart: () -> Unit,
    onInteractionEnd: () -> Unit
) {
    val context = LocalContext.current
    val modeName = vm.colorHarmonyModeName
    // The parsed mode is cached per stored name. A stored name that matches no ColorHarmonyMode
    // entry makes valueOf throw, and the page then falls back to COMPLEMENTARY instead of failing.
    val mode = remember(modeName) {
        try { ColorHarmonyMode.valueOf(vm.colorHarmonyModeName) } catch (_: Exception) { ColorHarmonyMode.COMPLEMENTARY }
    }
    
    // 主要色调（基色）— 优先从 ViewModel 恢复
    val baseHue = if (vm.colorHarmonyBaseHue >= 0f) vm.colorHarmonyBaseHue else hue
    // A negative stored base hue means no base has been locked yet, so the incoming hue is used.
    // remember keeps only this initial value, so later changes to the hue parameter don't move
    // primaryHue; only the effects below or a ring drag do.
    var primaryHue by remember { mutableFloatStateOf(baseHue) }
    
    // 当组件挂载时如果 vm 里还没有 baseHue，锁定当前颜色作为基准
    LaunchedEffect(Unit) {
        // This runs once each time the page enters composition. The first time the page is shown
        // with no stored base, the current colour's hue becomes the base, and it stays there until
        // the ring is dragged.
        if (vm.colorHarmonyBaseHue < 0f) {
            vm.updateColorHarmonyBaseHue(hue)
        }
    }
    
    // 同步 primaryHue 当 vm.colorHarmonyBaseHue 发生变化时
    LaunchedEffect(vm.colorHarmonyBaseHue) {
        // This is keyed on the stored value, so every update is copied into primaryHue, including
        // the one written by the effect above and those from ring drags. The negative "unset"
        // value is ignored.
        if (vm.colorHarmonyBaseHue >= 0f) {
            primaryHue = vm.colorHarmonyBaseHue
        }
    }

    // 获取当前应当显示的色彩谐和方案
    val harmoniousHues = remember(primaryHue, mode) {
        // This is recomputed only when the base hue or mode changes. The wheel treats entry 0 of
        // the result as the primary hue.
        mode.getHarmoniousHues(primaryHue)
    }
    
    // 色彩模型已由 vm.colorModel 统一持有，用 vm.colorModel 参与 remember key，切换模型时自动复算
    val colorModel = vm.colorModel
    // Because sat and valB are keys, moving either slider regenerates every hex. The colour-model
    // key makes a model switch recompute them as well.
    val harmonyHexColors = remember(harmoniousHues, colorModel, sat, valB) {
        harmoniousHues.map { h ->
            val argb = hsvModelToRgb(h, sat, valB, vm.colorModel)
            // Masking drops the alpha byte before formatting, so the result is always six
            // uppercase hex digits. For example, argb 0xFF3366CC becomes 0x3366CC and prints as
            // #3366CC.
            String.format("#%06X", 0xFFFFFF and argb)
        }
    }

    // Appends every current harmony hex to the default palette, one addColorToPalette call per
    // colour, then shows a toast naming that palette. With no default palette, nothing is added
    // and a different toast is shown.
    val createHarmonyPalette = {
        val defaultPal = vm.getDefaultPalette()
        if (defaultPal != null) {
            harmonyHexColors.forEach { hex ->
                vm.addColorToPalette(defaultPal.id, hex)
            }
            Toast.makeText(context, context.getString(R.string.color_harmony_saved_toast, defaultPal.name), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, context.getString(R.string.color_harmony_no_pal_toast), Toast.LENGTH_SHORT).show()
        }
    }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // 0. 顶栏：子页 Tabs 切换（放置在组件内部顶部）
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(morandi.panelHi)
                .padding(2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 色轮子页 —— 位于最左
            val subTab = vm.colorHarmonySubTab
            Box(
                modifier = Modifier.weight(1f).height(24.dp).clip(RoundedCornerShape(6.dp))
                    .background(if (subTab == 0) morandi.accent else Color.Transparent)
                    .clickable { vm.updateColorHarmonySubTab(0) },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    stringResource(R.string.color_harmony_subtab_wheel),
                    color = if (subTab == 0) Color.White else morandi.subText,
                    fontSize = 11.sp,
                    fontWeight = if (subTab == 0) FontWeight.Bold else FontWeight.Normal
                )
            }

            // 色球子页紧跟在色轮右侧
            Box(
                modifier = Modifier.weight(1f).height(24.dp).clip(RoundedCornerShape(6.dp))
                    .background(if (subTab == 1) morandi.accent else Color.Transparent)
                    .clickable { 
                        // The sphere's base is reseeded from the brush colour only when arriving
                        // from another tab. Tapping the already-selected sphere tab keeps its
                        // current base.
                        if (subTab != 1) {
                            vm.updateColorSphereBaseHex(vm.brushColor)
                        }
                        vm.updateColorHarmonySubTab(1) 
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    stringResource(R.string.color_harmony_subtab_sphere),
                    color = if (subTab == 1) Color.White else morandi.subText,
                    fontSize = 11.sp,
                    fontWeight = if (subTab == 1) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
        
        // Only one sub-page is composed at a time, and any value other than 1 shows the wheel
        // view.
        if (vm.colorHarmonySubTab == 1) {
            ColorShadingSpherePage(vm, { hex -> updateBrushColor(vm, hex) }, onInteractionStart, onInteractionEnd)
        } else {
            // 1. 配色模式选择Tab
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(morandi.panelHi).padding(2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each enum entry gets one equal-width tab. Tapping stores only the mode's name,
                // and the remember block above re-parses it on the next recomposition.
                ColorHarmonyMode.entries.forEach { m ->
                    val isSel = mode == m
                    Box(
                        modifier = Modifier.weight(1f).height(24.dp).clip(RoundedCornerShape(6.dp))
                            .background(if (isSel) morandi.accent else Color.Transparent)
                            .clickable { vm.updateColorHarmonyMode(m.name) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            stringResource(m.labelRes),
                            color = if (isSel) Color.White else morandi.subText,
                            fontSize = 10.sp,
                            fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
            
            // 2. 色轮
            Box(
                modifier = Modifier.fillMaxWidth().height(190.dp),
                contentAlignment = Alignment.Center
            ) {
                // A ring drag updates the local primaryHue for an immediate redraw, stores it in
                // the ViewModel and forwards it through onHue. A secondary tap whose index has no
                // hex returns from the lambda without changing the brush.
                HarmonyWheelCanvas(
                    hues = harmoniousHues,
                    activeColorHex = vm.brushColor,
                    harmonyHexColors = harmonyHexColors,
                    sat = sat,
                    valB = valB,
                    onPrimaryHue = { newH -> 
                        primaryHue = newH
                        vm.updateColorHarmonyBaseHue(newH)
                        onHue(newH) 
                    },
                    onSelectSecondary = { index -> updateBrushColor(vm, harmonyHexColors.getOrNull(index) ?: return@HarmonyWheelCanvas) },
                    onInteractionStart = onInteractionStart,
                    onInteractionEnd = onInteractionEnd
                )
            }

            // 配色色块与保存按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val activeHex = vm.brushColor
                    // The highlight is a case-insensitive text match with the brush colour.
                    // Several swatches can be highlighted at once if they format to the same hex.
                    harmonyHexColors.forEach { hex ->
                        val isActive = hex.equals(activeHex, ignoreCase = true)
                        Box(
                            modifier = Modifier
                                .size(26.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(android.graphics.Color.parseColor(hex)))
                                .then(
                                    if (isActive) Modifier.border(2.dp, Color.White, RoundedCornerShape(6.dp))
                                    else Modifier.border(0.5.dp, morandi.border, RoundedCornerShape(6.dp))
                                )
                                .clickable { updateBrushColor(vm, hex) }
                        )
                    }
                }

                // Tapping runs createHarmonyPalette with the hex list captured in the current
                // composition.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(morandi.panelHi)
                        .clickable { createHarmonyPalette() }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_bookmark_plus),
                            contentDescription = stringResource(R.string.color_harmony_save_btn),
                            modifier = Modifier.size(13.dp),
                            tint = morandi.accent
                        )
                        Text(
                            stringResource(R.string.color_harmony_save_btn),
                            color = morandi.text,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }

            // 3. 下部简单的饱和度和亮度调节器
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                
                // The sliders work in percent. A sat of 0.4 shows as 40, and a slider value of 40
                // is passed back through onSat as 0.4.
                val satPct = sat * 100f
                // The track gradients run from zero to full saturation (or value) at the incoming
                // hue rather than the harmony base hue. They are converted with the same colour
                // model as the swatches.
                CompactHsvSlider("S", satPct, 100f, listOf(Color(hsvModelToRgb(hue, 0f, valB, vm.colorModel)), Color(hsvModelToRgb(hue, 1f, valB, vm.colorModel))), onInteractionStart, onInteractionEnd, { pct -> onSat(pct / 100f) }, suffix = "%")
                val valPct = valB * 100f
                CompactHsvSlider("V", valPct, 100f, listOf(Color(hsvModelToRgb(hue, sat, 0f, vm.colorModel)), Color(hsvModelToRgb(hue, sat, 1f, vm.colorModel))), onInteractionStart, onInteractionEnd, { pct -> onVal(pct / 100f) }, suffix = "%")
            }
        }
        // The quick swatches appear under both sub-pages and set the brush colour directly.
        BottomQuickSwatchesSection(vm, vm.brushColor, { hex -> updateBrushColor(vm, hex) })
        
    }
}

/**
 * Draws the harmony wheel and maps touch input onto it. A tap inside the inner disc selects the
 * nearest harmony point by index. A press anywhere outside the disc starts a drag that sets the
 * primary hue from the touch angle, bracketed by the interaction start and end callbacks.
 */
@Composable
private fun HarmonyWheelCanvas(
    hues: List<Float>,
    activeColorHex: String,
    harmonyHexColors: List<String>,
    sat: Float,
    valB: Float,
    onPrimaryHue: (Float) -> Unit,
    onSelectSecondary: (Int) -> Unit,
    onInteractionStart: () -> Unit,
    onInteractionEnd: () -> Unit
) {
    // pointerInput is keyed on Unit, so its gesture coroutine is never restarted. Reading
    // callbacks and lists through these updated-state holders lets that long-lived coroutine see
    // the newest values rather than those from the first composition.
    val latestOnPrimaryHue by rememberUpdatedState(onPrimaryHue)
    val latestOnSelectSecondary by rememberUpdatedState(onSelectSecondary)
    val latestOnInteractionStart by rememberUpdatedState(onInteractionStart)
    val latestOnInteractionEnd by rememberUpdatedState(onInteractionEnd)
    val latestHues by rememberUpdatedState(hues)
    val latestActiveColorHex by rememberUpdatedState(activeColorHex)

    val latestHarmonyHexColors by rememberUpdatedState(harmonyHexColors)

    Canvas(
        modifier = Modifier.fillMaxSize().pointerInput(Unit) {
            awaitEachGesture {
                val down = awaitFirstDown()
                // This geometry is recomputed on each press from the current size and must match
                // the drawing block. The ring stroke is centred on outerR, so its outer edge sits
                // at half the height and its inner edge at outerR − thickPx/2; the disc ends 4 dp
                // inside that edge. At 190 dp tall, outerR is 87.5 dp and discR is 87.5 − 7.5 − 4
                // = 76 dp.
                val cx = size.width / 2f
                val cy = size.height / 2f
                val thickPx = 15.dp.toPx()
                val outerR = (size.height - thickPx) / 2f
                val discR = outerR - (thickPx / 2f) - 4.dp.toPx()
                // 触点相对圆心的角度换算为色相（与绘制时的 +180° 偏移一致）
                val toHue: (Offset) -> Float = { p ->
                    val deg = Math.toDegrees(atan2((p.y - cy).toDouble(), (p.x - cx).toDouble())).toFloat() - 180f
                    ((deg % 360f) + 360f) % 360f
                }
                // Worked angles: a touch directly right of centre gives atan2 0°, minus 180 is
                // −180, which normalises to hue 180. A touch directly left gives 180° and hue 0. A
                // touch directly below gives 90°, then −90, which normalises to hue 270.
                val dist = hypot(down.position.x - cx, down.position.y - cy)
                // The test uses distance only, so touches on the ring and in the corners beyond it
                // both count as ring drags.
                if (dist < discR) {
                    // 点击内圈：选中距离最近的配色点
                    val polyPtR = discR * .72f
                    // Each candidate position is rebuilt with the same +180° angle and 0.72 ×
                    // discR radius as the drawn markers. Ties keep the lower index, and an empty
                    // hue list yields null, so nothing is selected.
                    val nearest = latestHues.indices.minByOrNull { i ->
                        val a = Math.toRadians((latestHues[i] + 180.0))
                        hypot(cx + cos(a).toFloat() * polyPtR - down.position.x, cy + sin(a).toFloat() * polyPtR - down.position.y)
                    }
                    if (nearest != null) latestOnSelectSecondary(nearest)
                    // A tap in the disc doesn't wait for a drag and never calls the interaction
                    // start or end callbacks.
                    down.consume()
                } else {
                    // 拖动外环：调整主色相
                    latestOnInteractionStart()
                    // The hue is applied on the initial press, so tapping the ring without moving
                    // still changes the base hue.
                    latestOnPrimaryHue(toHue(down.position))
                    down.consume()
                    // finally runs the end callback whether the drag completes, is cancelled, or
                    // the gesture coroutine itself is cancelled, so every start on this branch is
                    // paired with an end.
                    try {
                        drag(down.id) { change ->
                            latestOnPrimaryHue(toHue(change.position))
                            change.consume()
                        }
                    } finally {
                        latestOnInteractionEnd()
                    }
                }
            }
        }
    ) {
        val cx = size.width / 2f; val cy = size.height / 2f; val center = Offset(cx, cy)
        // This uses the same sizes as the gesture code. midR is the ring stroke's inner edge, and
        // discR sits 4 dp inside it.
        val thickPx = 15.dp.toPx(); val outerR = (size.height - thickPx) / 2f; val midR = outerR - (thickPx / 2f); val discR = midR - 4.dp.toPx()
        
        // A sweep gradient starts at the positive x axis (3 o'clock). Rotating it 180° about the
        // centre moves its start to 9 o'clock, matching the +180° offset used for the points and
        // in toHue.
        withTransform({
            rotate(180f, center)
        }) {
            drawCircle(brush = Brush.sweepGradient(rainbowHueColors, center), radius = outerR, center = center, style = Stroke(width = thickPx))
        }
        drawCircle(color = morandi.panelHi.copy(alpha = .55f), radius = discR, center = center)
        
        // With discR at 76 dp, the points sit on a circle of radius 54.72 dp. Hue h is placed at
        // angle h + 180°, measured clockwise from 3 o'clock because screen y grows downward.
        val polyPtR = discR * .72f
        val polyPts = hues.map { h ->
            val a = Math.toRadians((h + 180.0)); Offset(cx + cos(a).toFloat() * polyPtR, cy + sin(a).toFloat() * polyPtR)
        }
        // At least two points are needed. With exactly two, close() draws back over the same
        // segment, so the outline shows as a single line.
        if (polyPts.size >= 2) {
            val path = Path().apply { moveTo(polyPts[0].x, polyPts[0].y); for (i in 1 until polyPts.size) lineTo(polyPts[i].x, polyPts[i].y); close() }
            drawPath(path, morandi.accent.copy(alpha = .45f), style = Stroke(width = 1.5.dp.toPx()))
        }
        
        hues.forEachIndexed { i, h ->
            val pt = polyPts[i]
            // Index 0 is the primary: it gets the largest point marker and a white marker on the
            // ring. Among the rest, a point whose hex matches the brush gets a mid-size marker,
            // and the others get the smallest.
            val isPrimary = i == 0
            val pureColor = hueToPureColor(h)
            // 获取具体配色种子色，并判断当前笔刷颜色是否与其完全匹配
            val seedHex = latestHarmonyHexColors.getOrNull(i)
            // A missing hex at this index means no highlight.
            val isSameAsActiveColor = (seedHex != null && seedHex.equals(latestActiveColorHex, ignoreCase = true))
            
            val rad = Math.toRadians((h + 180.0))
            // bdrPt sits on radius outerR, the stroke's centre, at the same angle. Each connector
            // line therefore runs from the polygon point to the middle of the ring.
            val bdrPt = Offset(cx + cos(rad).toFloat() * outerR, cy + sin(rad).toFloat() * outerR)
            
            drawLine(pureColor.copy(alpha = .6f), pt, bdrPt, strokeWidth = 1.dp.toPx())
            
            if (isPrimary) {
                drawCircle(pureColor, 7.dp.toPx(), pt)
                drawCircle(Color.White, 9.dp.toPx(), pt, style = Stroke(2.5.dp.toPx()))
                drawCircle(Color.Black.copy(alpha = .5f), 10.dp.toPx(), pt, style = Stroke(1.dp.toPx()))
                drawCircle(Color.White, 7.dp.toPx(), bdrPt, style = Stroke(2.5.dp.toPx()))
            } else if (isSameAsActiveColor) {
                drawCircle(pureColor, 6.5.dp.toPx(), pt)
                drawCircle(Color.White, 8.5.dp.toPx(), pt, style = Stroke(2.2.dp.toPx()))
                drawCircle(Color.Black.copy(alpha = .5f), 9.5.dp.toPx(), pt, style = Stroke(1.dp.toPx()))
                drawCircle(Color.White, 6.dp.toPx(), bdrPt, style = Stroke(2.dp.toPx()))
            } else {
                drawCircle(pureColor, 5.5.dp.toPx(), pt)
                drawCircle(Color.White, 6.5.dp.toPx(), pt, style = Stroke(1.8.dp.toPx()))
                drawCircle(Color.White.copy(alpha = .75f), 4.5.dp.toPx(), bdrPt, style = Stroke(1.5.dp.toPx()))
            }
        }
    }
}
