/*
 * Lets the user edit a gradient map as a list of colour stops and turns those stops into a
 * 256-entry packed ARGB lookup table. CustomGradientEditor changes the stop list it is given in
 * place, by tapping, dragging, recolouring, deleting or loading a preset, and calls
 * onGradientChanged after each change. generateGradientLUTFromStops samples the same stops from
 * index 0 to 255, with an optional reversal. Each stop keeps its place and colour in Compose
 * state, so the preview and cursors redraw when either changes.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.ui.components.noRippleClickable
import com.ralvalor.paint.ui.painting.panels.CompactColorPickerPopup
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.abs
import kotlin.math.roundToInt
import androidx.compose.runtime.mutableFloatStateOf

/** A stop of the gradient map: its place (0..1) and colour change in place as it is edited. */
class CustomGradStop(val id: Long, pos: Float, color: Color) {
    /**
     * Backed by snapshot state, so a composition that reads pos or color recomposes when a drag or
     * the picker writes a new value.
     */
    var pos by mutableFloatStateOf(pos)
    var color by mutableStateOf(color)
}

/** A ready-made gradient: its name and its stops as (place, colour). */
class GradientPresetDef(val nameRes: Int, val stops: List<Pair<Float, Color>>)

// ==========================================
// 🎨 1. 核心数据结构：渐变色带与 LUT 引擎
// ==========================================

private val GRADIENT_PRESETS = listOf(
    GradientPresetDef(R.string.gradient_preset_sunset_gold, listOf(0.0f to Color(0xFF2C0B38), 0.35f to Color(0xFFB82E55), 0.70f to Color(0xFFE88A35), 1.0f to Color(0xFFFFF6A5))),
    GradientPresetDef(R.string.gradient_preset_cyber_neon, listOf(0.0f to Color(0xFF0F052A), 0.40f to Color(0xFF8A148D), 0.80f to Color(0xFF00E5FF), 1.0f to Color(0xFFFFFFFF))),
    GradientPresetDef(R.string.gradient_preset_deep_sea_blue, listOf(0.0f to Color(0xFF061426), 0.45f to Color(0xFF0A4F6B), 0.80f to Color(0xFF26A69A), 1.0f to Color(0xFFE0F7FA))),
    GradientPresetDef(R.string.gradient_preset_vintage, listOf(0.0f to Color(0xFF2E1C0C), 0.40f to Color(0xFF704E2E), 0.75f to Color(0xFFC4A47C), 1.0f to Color(0xFFFBF4E8))),
    GradientPresetDef(R.string.gradient_preset_lava, listOf(0.0f to Color(0xFF100000), 0.30f to Color(0xFF800000), 0.65f to Color(0xFFFF4500), 1.0f to Color(0xFFFFFF80))),
    GradientPresetDef(R.string.gradient_preset_dreamy_purple, listOf(0.0f to Color(0xFF2D1436), 0.45f to Color(0xFF8B5E83), 0.80f to Color(0xFFE8B4B8), 1.0f to Color(0xFFFFF0F5))),
    GradientPresetDef(R.string.gradient_preset_forest_green, listOf(0.0f to Color(0xFF0A2218), 0.40f to Color(0xFF1B5E3C), 0.75f to Color(0xFF7CB342), 1.0f to Color(0xFFF1F8E9))),
    GradientPresetDef(R.string.gradient_preset_bw_film, listOf(0.0f to Color(0xFF000000), 0.50f to Color(0xFF808080), 1.0f to Color(0xFFFFFFFF)))
)

/**
 * Kept only as a thin wrapper: it passes every argument straight on to CompactColorPickerPopup.
 */
@Deprecated("Use CompactColorPickerPopup instead", ReplaceWith("CompactColorPickerPopup(title, initialColor, onColorSelected, onDismiss)"))
@Composable
fun CompactColorPickerDialog(
    title: String = stringResource(R.string.gradient_pick_color),
    initialColor: Color,
    onColorSelected: (Color) -> Unit,
    onDismiss: () -> Unit
) {
    CompactColorPickerPopup(title, initialColor, onColorSelected = onColorSelected, onDismiss = onDismiss)
}

/**
 * Sorts a copy of the stops and fills entry i with the colour found at t = i / 255. With reverse
 * set, t = (255 - i) / 255, so entry 0 reads the right end of the gradient. Colours are clamped to
 * the end stops outside their range and blended linearly between stops. Each entry is packed as
 * 0xAARRGGBB.
 */
internal fun generateGradientLUTFromStops(stops: List<CustomGradStop>, reverse: Boolean): IntArray {
    // Sorting a copy leaves the caller's list order as it was. The editor appends stops in any
    // order, so this sort is needed.
    val sortedStops = stops.sortedBy { it.pos }
    val lut = IntArray(256)
    // With no stops, the table becomes an opaque grey ramp with red = green = blue = i, so entry 0
    // is black and entry 255 is white.
    if (sortedStops.isEmpty()) {
        for (i in 0..255) { lut[i] = 0xFF000000.toInt() or (i shl 16) or (i shl 8) or i }
        return lut
    }

    for (i in 0..255) {
        val t = if (reverse) (255 - i).toFloat() / 255f else i.toFloat() / 255f
        // Any t at or before the first stop takes that stop's colour unchanged. Any t at or after
        // the last stop takes the last stop's colour, so stops need not sit at 0 and 1.
        val c: Color = if (t <= sortedStops.first().pos) {
            sortedStops.first().color
        } else if (t >= sortedStops.last().pos) {
            sortedStops.last().color
        } else {
            // In this branch t lies strictly between the first and last positions. The first stop
            // with pos >= t therefore exists and is never index 0, and it is the right end of the
            // span that holds t.
            val nextIdx = sortedStops.indexOfFirst { it.pos >= t }.coerceAtLeast(1)
            val left = sortedStops[nextIdx - 1]
            val right = sortedStops[nextIdx]
            // This is the fraction of the way from the left stop to the right one. With stops at
            // 0.2 and 0.6 and t = 0.5, ratio = 0.3 / 0.4 = 0.75.
            val ratio = if (right.pos > left.pos) (t - left.pos) / (right.pos - left.pos) else 0f
            
            // Each channel, alpha included, is blended on its own as a float in 0..1.
            val r = left.color.red + (right.color.red - left.color.red) * ratio
            val g = left.color.green + (right.color.green - left.color.green) * ratio
            val b = left.color.blue + (right.color.blue - left.color.blue) * ratio
            val a = left.color.alpha + (right.color.alpha - left.color.alpha) * ratio
            Color(r, g, b, a)
        }
        
        // Channels become bytes by truncation. coerceIn keeps each one within 0..255, so a shift
        // cannot spill into the next byte.
        val aInt = (c.alpha * 255).toInt().coerceIn(0, 255)
        val rInt = (c.red * 255).toInt().coerceIn(0, 255)
        val gInt = (c.green * 255).toInt().coerceIn(0, 255)
        val bInt = (c.blue * 255).toInt().coerceIn(0, 255)
        // Alpha goes in the top byte, the same layout as the grey ramp above.
        lut[i] = (aInt shl 24) or (rInt shl 16) or (gInt shl 8) or bInt
    }
    return lut
}

// ==========================================
// 🎨 2. 极简渐变色带编辑器
// ==========================================
@Composable
fun CustomGradientEditor(
    stops: MutableList<CustomGradStop>,
    reverse: Boolean,
    onReverseToggle: () -> Unit,
    onGradientChanged: () -> Unit
) {
    var selectedStopId by remember { mutableLongStateOf(stops.firstOrNull()?.id ?: 0L) }
    var showColorPicker by remember { mutableStateOf(false) }
    // The pointerInput blocks below are not restarted when the callback changes, so they call the
    // callback through this updated state to reach the latest onGradientChanged.
    val onGradientChangedSafe by rememberUpdatedState(onGradientChanged)

    // The key includes every stop's place and packed colour. Any drag or recolour therefore
    // re-sorts, and reading them here also subscribes this composition to those state changes.
    val sortedStops = remember(stops.size, stops.map { it.pos to it.color.value }) { stops.sortedBy { it.pos } }
    // When reversed, each place is mirrored to 1 - pos and the order is flipped, so the colour
    // stops stay ascending. A stop at 0.3 is drawn at 0.7.
    val previewBrush = remember(sortedStops, reverse) {
        val usedStops = if (reverse) {
            sortedStops.reversed().map { 1f - it.pos to it.color }
        } else {
            sortedStops.map { it.pos to it.color }
        }
        Brush.horizontalGradient(*usedStops.toTypedArray())
    }

    // Falls back to the first stop when the remembered id is not in the list.
    val selectedStop = stops.find { it.id == selectedStopId } ?: stops.firstOrNull()

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // --- 1. Gradient Preview and Slider ---
        Column(Modifier.fillMaxWidth()) {
            // Gradient preview bar; tapping it inserts a stop with the color at that position
            Box(
                modifier = Modifier.fillMaxWidth().height(32.dp).clip(RoundedCornerShape(8.dp)).background(previewBrush)
                    .pointerInput(Unit) {
                        // A tap maps its x to a place in 0..1 across the bar's width. It appends a
                        // new stop there whose colour is the blend of the stops either side,
                        // worked out the same way as the lookup table but with alpha fixed at 1.
                        detectTapGestures { tapOffset ->
                            val pos = (tapOffset.x / size.width).coerceIn(0f, 1f)
                            val currentSorted = stops.sortedBy { it.pos }
                            // With no stops there is nothing to sample, so the new stop is white.
                            // A tap outside the stops' range copies the nearest end colour.
                            val insertColor = if (currentSorted.isEmpty()) Color.White else {
                                if (pos <= currentSorted.first().pos) currentSorted.first().color
                                else if (pos >= currentSorted.last().pos) currentSorted.last().color
                                else {
                                    val nextIdx = currentSorted.indexOfFirst { it.pos >= pos }.coerceAtLeast(1)
                                    val left = currentSorted[nextIdx - 1]
                                    val right = currentSorted[nextIdx]
                                    val r = if (right.pos > left.pos) (pos - left.pos) / (right.pos - left.pos) else 0f
                                    Color(
                                        left.color.red + (right.color.red - left.color.red) * r,
                                        left.color.green + (right.color.green - left.color.green) * r,
                                        left.color.blue + (right.color.blue - left.color.blue) * r,
                                        1f
                                    )
                                }
                            }
                            // The new stop's id comes from the clock. It is then selected so the
                            // options row shows it at once.
                            val newStop = CustomGradStop(System.currentTimeMillis(), pos, insertColor)
                            stops.add(newStop)
                            selectedStopId = newStop.id
                            onGradientChangedSafe()
                        }
                    }
            )
            
            // Draggable cursor layer underneath
            BoxWithConstraints(Modifier.fillMaxWidth().height(28.dp)) {
                // The cursor row spans the full width. Each 20 dp cursor is offset by its left
                // edge, so a stop at 1.0 ends flush with the right edge.
                val trackWidthPx = constraints.maxWidth.toFloat()
                val density = LocalDensity.current
                val stopSizePx = with(density) { 20.dp.toPx() }
                // This is the distance a cursor's left edge can travel. For example, 300 px wide
                // with a 60 px cursor gives 240 px. The floor of 1 keeps the division in onDrag
                // finite when the row is very narrow.
                val validTrackWidth = (trackWidthPx - stopSizePx).coerceAtLeast(1f)

                // The pointerInput keys restart the gesture block when the track or cursor size
                // changes, so its closures use the current widths.
                Box(
                    Modifier.fillMaxSize().pointerInput(validTrackWidth, stopSizePx) {
                        // Drags the stop closest to the touch point along the track
                        var draggingStop: CustomGradStop? = null
                        // When a drag starts, it grabs the stop whose cursor centre (pos × track +
                        // half a cursor) is nearest the touch x, and selects it. With no stops,
                        // nothing is grabbed and the drag does nothing.
                        detectDragGestures(
                            onDragStart = { start ->
                                val halfStop = stopSizePx / 2f
                                draggingStop = stops.minByOrNull { abs(it.pos * validTrackWidth + halfStop - start.x) }
                                draggingStop?.let { selectedStopId = it.id }
                            },
                            onDragEnd = { draggingStop = null },
                            onDragCancel = { draggingStop = null },
                            onDrag = { change, dragAmount ->
                                val stop = draggingStop
                                if (stop != null) {
                                    // Consuming the change keeps enclosing gesture handlers from
                                    // acting on the same movement.
                                    change.consume()
                                    // Turns the pixel movement into a change of place. 24 px on a
                                    // 240 px track adds 0.1. The value is clamped to 0..1. The
                                    // list itself is not reordered, because sorting happens
                                    // wherever the stops are read.
                                    stop.pos = (stop.pos + dragAmount.x / validTrackWidth).coerceIn(0f, 1f)
                                    onGradientChangedSafe()
                                }
                            }
                        )
                    }
                ) {
                    // Cursors are drawn in list order, so where two overlap, the one added later
                    // draws on top.
                    stops.forEach { stop ->
                        val isSelected = stop.id == selectedStopId
                        val xPx = stop.pos * validTrackWidth
                        val xOffset = xPx.roundToInt()

                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .offset { IntOffset(xOffset, 0) }
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(morandi.bg)
                                .border(2.dp, if (isSelected) morandi.accent else Color.White, CircleShape)
                                .clickable {
                                    // Clicking a cursor both selects it and opens the colour
                                    // picker for it.
                                    selectedStopId = stop.id
                                    showColorPicker = true
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // The inner dot shows the stop's colour inside the ring. The ring's
                            // border marks the selected cursor.
                            Box(Modifier.size(12.dp).clip(CircleShape).background(stop.color))
                        }
                    }
                }
            }
        }

        // --- 2. Selected Stop Options ---
        if (selectedStop != null) {
            // The options row is shown only when there is a stop to act on.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(morandi.panelHi).padding(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f, fill = false).clip(RoundedCornerShape(6.dp)).noRippleClickable { showColorPicker = true }.padding(horizontal = 4.dp, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(24.dp).clip(RoundedCornerShape(6.dp)).background(selectedStop.color))
                    Column {
                        // Shows the place as a whole percent, so 0.456 is shown as 46.
                        Text(stringResource(R.string.gradient_stop_pos_format, (selectedStop.pos * 100f).roundToInt()), color = morandi.text, fontSize = 12.sp, fontWeight = FontWeight.Medium, softWrap = false, maxLines = 1)
                        Text(stringResource(R.string.gradient_tap_to_adjust_color), color = morandi.accent, fontSize = 10.sp, softWrap = false, maxLines = 1)
                    }
                }
                // The reverse flag belongs to the caller. This button only calls onReverseToggle,
                // and the new value arrives through the reverse parameter.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (reverse) morandi.accent.copy(alpha = 0.25f) else morandi.panel)
                            .border(1.dp, if (reverse) morandi.accent else morandi.border.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                            .clickable { onReverseToggle() }
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(painter = painterResource(R.drawable.ic_flip_h), contentDescription = stringResource(R.string.gradient_reverse_action), modifier = Modifier.size(12.dp), tint = if (reverse) morandi.accentHi else morandi.subText)
                        Text(stringResource(R.string.gradient_reverse_btn), color = if (reverse) morandi.accentHi else morandi.text, fontSize = 11.sp, fontWeight = FontWeight.Medium, softWrap = false, maxLines = 1)
                    }
                    // Deleting is offered only while more than two stops remain. With two or
                    // fewer, the button is dimmed and has no click handler.
                    val isDeletable = stops.size > 2
                    val deleteBg = if (isDeletable) Color(0xFF9E4747).copy(alpha = 0.15f) else morandi.panel.copy(alpha = 0.4f)
                    val deleteFg = if (isDeletable) Color(0xFFE57373) else morandi.subText.copy(alpha = 0.4f)
                    val deleteBorder = if (isDeletable) Color(0xFFE57373).copy(alpha = 0.3f) else morandi.border.copy(alpha = 0.2f)
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(deleteBg)
                            .border(1.dp, deleteBorder, RoundedCornerShape(6.dp))
                            .then(
                                if (isDeletable) {
                                    // After the selected stop is removed, at least two stops are
                                    // left, so first() has a stop to select.
                                    Modifier.clickable {
                                        stops.remove(selectedStop)
                                        selectedStopId = stops.first().id
                                        onGradientChangedSafe()
                                    }
                                } else {
                                    Modifier
                                }
                            )
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(painter = painterResource(R.drawable.ic_trash), contentDescription = stringResource(R.string.gradient_delete_stop), modifier = Modifier.size(12.dp), tint = deleteFg)
                        Text(stringResource(R.string.common_delete), color = deleteFg, fontSize = 11.sp, fontWeight = FontWeight.Medium, softWrap = false, maxLines = 1)
                    }
                }
            }

            // Compact Color Picker popup dialog for selected stop
            if (showColorPicker) {
                // Every chosen colour is written straight into the selected stop and reported to
                // the caller. Dismissing only hides the popup.
                CompactColorPickerPopup(
                    title = stringResource(R.string.gradient_set_stop_color),
                    initialColor = selectedStop.color,
                    onColorSelected = { newColor ->
                        selectedStop.color = newColor
                        onGradientChangedSafe()
                    },
                    onDismiss = { showColorPicker = false }
                )
            }
        }

        // --- 3. Quick Presets ---
        Text(stringResource(R.string.gradient_load_classic_presets), color = morandi.subText, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
        
        // Grid of 8 quick presets, two per row
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Lays the presets out two to a row. With the eight defined presets, that makes four
            // full rows.
            GRADIENT_PRESETS.chunked(2).forEach { rowPresets ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    rowPresets.forEach { preset ->
                        val pBrush = Brush.horizontalGradient(*preset.stops.toTypedArray())
                        Row(
                            Modifier.weight(1f).clip(RoundedCornerShape(6.dp)).background(morandi.panelHi).noRippleClickable {
                                // Loading a preset replaces every stop with new ones. Adding the
                                // index to the clock keeps the ids distinct within a single load.
                                stops.clear()
                                preset.stops.forEachIndexed { idx, sc ->
                                    stops.add(CustomGradStop(System.currentTimeMillis() + idx, sc.first, sc.second))
                                }
                                // Selection moves to the preset's first stop, since the old
                                // selected id no longer exists.
                                selectedStopId = stops.first().id
                                onGradientChangedSafe()
                            }.padding(horizontal = 6.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Each preset's swatch is drawn straight from its own stops, apart
                            // from the stop list being edited.
                            Box(Modifier.size(width = 20.dp, height = 12.dp).clip(RoundedCornerShape(3.dp)).background(pBrush))
                            Text(stringResource(preset.nameRes), color = morandi.text, fontSize = 10.sp, fontWeight = FontWeight.Normal, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}
