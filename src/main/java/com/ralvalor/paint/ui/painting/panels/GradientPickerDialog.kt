/*
 * Edits a gradient's colour stops in a dialog. Stops from gradientState are copied once into a
 * local editable list. The user drags, adds, recolours, spreads, mirrors or deletes stops on a
 * track, or loads a built-in or saved preset. The list is written back through applyStopsToState
 * whenever the dialog closes: by dismiss request, by the close icon or by the confirm button. The
 * preview and the track both read that one list, sorted for drawing but indexed in insertion order
 * for selection, while user presets are saved to storage at once, whether or not the edited stops
 * are later confirmed.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralvalor.paint.R
import com.ralvalor.paint.core.GradientPresetManager
import com.ralvalor.paint.core.GradientState
import com.ralvalor.paint.model.GradientColorStop
import com.ralvalor.paint.model.GradientPreset
import com.ralvalor.paint.ui.components.noRippleClickable
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.theme.morandi
import java.util.UUID
import kotlin.math.abs

/**
 * Shows the editor as a modal dialog. onDismiss is called only after the current stops have been
 * pushed into gradientState, so the caller sees the new gradient by the time it hides the dialog.
 */
@Composable
fun GradientPickerDialog(
    gradientState: GradientState,
    initialFgColor: Color,
    initialBgColor: Color,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Snapshot effective stops on first open
    val effectiveStops = remember { gradientState.getEffectiveStops(initialFgColor, initialBgColor) }

    // Working copy of the stops. Nothing in gradientState changes until applyStopsToState runs, so
    // preset clicks and drags can be made freely and only the final list is committed.
    val stops = remember { mutableStateListOf<EditableStop>().apply {
        effectiveStops.forEach { add(EditableStop(it.position, Color(it.colorArgb))) }
    }}
    // Index into stops in list (insertion) order, not sorted order. A stop added by tapping is
    // appended, so its index is lastIndex even if it sits between other stops on the track.
    var selectedIndex by remember { mutableIntStateOf(0) }
    var showPicker by remember { mutableStateOf(false) }
    // Starts at 1 rather than 0 so the divisions by trackWidth in the gesture code cannot divide
    // by zero before the track has been measured.
    var trackWidth by remember { mutableFloatStateOf(1f) }

    // User-saved presets
    var userPresets by remember { mutableStateOf(GradientPresetManager.loadUserPresets(context)) }

    // Tabs: 0 = Builtin, 1 = Custom
    var tabIndex by remember { mutableIntStateOf(0) }

    // Brush.horizontalGradient needs its colour stops in ascending position, while the list itself
    // stays unsorted so selectedIndex keeps pointing at the same stop.
    val sortedStops = stops.sortedBy { it.pos }
    // With fewer than two stops, a black-to-white preview is drawn instead; positions are clamped
    // so the brush only receives offsets from 0 to 1.
    val previewColors = if (sortedStops.size >= 2) {
        sortedStops.map { it.pos.coerceIn(0f, 1f) to it.color }.toTypedArray()
    } else {
        arrayOf(0f to Color.Black, 1f to Color.White)
    }

    // Tapping outside the dialog or pressing back also commits the edit, the same as the confirm
    // button.
    Dialog(onDismissRequest = {
        applyStopsToState(stops, gradientState)
        onDismiss()
    }) {
        Box(
            modifier = Modifier
                .width(360.dp)
                .shadow(16.dp, RoundedCornerShape(20.dp))
                .clip(RoundedCornerShape(20.dp))
                .background(morandi.panel)
                .padding(20.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Title + close
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(stringResource(R.string.gradient_edit_title), color = morandi.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Icon(painterResource(R.drawable.ic_x), stringResource(R.string.cancel),
                        modifier = Modifier.size(24.dp).noRippleClickable {
                            applyStopsToState(stops, gradientState)
                            onDismiss()
                        }, tint = morandi.subText
                    )
                }

                // Preview
                Box(
                    modifier = Modifier.fillMaxWidth().height(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Brush.horizontalGradient(*previewColors))
                        .border(1.dp, morandi.panelHi, RoundedCornerShape(10.dp))
                )

                // Draggable stop track
                val density = LocalDensity.current
                // The hit area is 26dp wide against the 24dp drawn circle, so a touch counts as
                // hitting a stop within 13dp of its centre.
                val circleSizePx = with(density) { 26.dp.toPx() }
                Box(
                    modifier = Modifier.fillMaxWidth().height(36.dp)
                        .onGloballyPositioned { trackWidth = it.size.width.toFloat().coerceAtLeast(1f) }
                        .pointerInput(stops) {
                            awaitEachGesture {
                                val down = awaitFirstDown()
                                val touchX = down.position.x
                                // Pick the stop under the finger, or insert a new one at the touch point
                                val hitIndex = stops.indexOfFirst { abs(it.pos * trackWidth - touchX) <= circleSizePx / 2f }
                                if (hitIndex >= 0) {
                                    selectedIndex = hitIndex
                                } else {
                                    // Turns the touch into a track fraction, e.g. touchX 150 on a
                                    // 600px track gives 0.25. Clamping keeps touches just past
                                    // either end at 0 or 1.
                                    val newPos = (touchX / trackWidth).coerceIn(0f, 1f)
                                    // The new stop takes the colour the gradient already shows at
                                    // that point, so adding it leaves the preview unchanged until
                                    // the stop is moved or recoloured. The list is sorted here
                                    // because interpolateColorAt requires ascending positions.
                                    stops.add(EditableStop(newPos, interpolateColorAt(stops.sortedBy { it.pos }, newPos)))
                                    selectedIndex = stops.lastIndex
                                }
                                // Tracks whether the pointer moved, to tell a tap from a drag; a
                                // tap on empty track still adds a stop but does not open the
                                // picker.
                                var moved = false
                                drag(down.id) { change ->
                                    moved = true
                                    // Moves the selected stop, whether it was hit or just created,
                                    // to follow the finger, clamped to the track. getOrNull guards
                                    // against the index going stale if the list shrank.
                                    stops.getOrNull(selectedIndex)?.pos = (change.position.x / trackWidth).coerceIn(0f, 1f)
                                    change.consume()
                                }
                                // A plain tap on an existing stop opens the color picker
                                if (!moved && hitIndex >= 0) showPicker = true
                            }
                        }
                ) {
                    // Thin centred bar drawn behind the stop circles as the visual track.
                    Box(
                        modifier = Modifier.fillMaxWidth().height(4.dp)
                            .align(Alignment.Center)
                            .clip(RoundedCornerShape(2.dp))
                            .background(morandi.panelHi)
                    )
                    // Circles are drawn in list order, so a later stop is painted over an earlier
                    // one at the same spot.
                    stops.forEachIndexed { index, stop ->
                        val isSelected = index == selectedIndex
                        Box(
                            modifier = Modifier
                                .offset { IntOffset((stop.pos * trackWidth - 12.dp.toPx()).toInt(), 4.dp.toPx().toInt()) }
                                .size(24.dp)
                                .shadow(if (isSelected) 6.dp else 2.dp, CircleShape)
                                .clip(CircleShape)
                                .background(morandi.panel)
                                .border(if (isSelected) 2.5.dp else 1.5.dp, if (isSelected) morandi.accent else morandi.panelHi, CircleShape)
                                .padding(3.5.dp)
                                .clip(CircleShape)
                                .background(stop.color)
                        )
                    }
                }

                // Selected stop toolbar: position, color, operations
                val selected = stops.getOrNull(selectedIndex)
                // Null when the list is empty or selectedIndex is out of range; the toolbar is
                // then hidden.
                if (selected != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Left: color + position info
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .noRippleClickable { showPicker = true }
                                .padding(horizontal = 4.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Box(modifier = Modifier.size(24.dp).clip(CircleShape).background(selected.color).border(1.5.dp, morandi.panelHi, CircleShape))
                            // Shown as a whole percent, truncated: position 0.456 displays as 45.
                            Text(
                                stringResource(R.string.gradient_stop_pos_format, (selected.pos * 100).toInt()),
                                color = morandi.text, fontSize = 13.sp, fontWeight = FontWeight.Medium
                            )
                            Text(stringResource(R.string.gradient_pick_color), color = morandi.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                        // Right: stop operations
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Spreads stops evenly in their current left-to-right order.
                            ToolActionButton(R.drawable.ic_distribute, stringResource(R.string.gradient_distribute_stops), onClick = {
                                // Even distribution
                                if (stops.size >= 2) {
                                    val sorted = stops.sortedBy { it.pos }
                                    // Each stop gets i/(n-1), e.g. three stops become 0, 0.5 and
                                    // 1. sorted holds the same objects as stops, so list order and
                                    // the selected stop are kept.
                                    sorted.forEachIndexed { i, s -> s.pos = i.toFloat() / (sorted.size - 1) }
                                }
                            })
                            // Reverse colors
                            ToolActionButton(R.drawable.ic_refresh, stringResource(R.string.gradient_reverse_btn), onClick = {
                                stops.forEach { it.pos = 1f - it.pos }
                            })
                            // Delete selected stop
                            if (stops.size > 2) {
                                ToolActionButton(R.drawable.ic_trash, stringResource(R.string.gradient_delete_stop),
                                    danger = true, onClick = {
                                        if (stops.size > 2 && selectedIndex >= 0 && selectedIndex < stops.size) {
                                            stops.removeAt(selectedIndex)
                                            // After removal the last stop in list order is
                                            // selected, not the deleted stop's neighbour on the
                                            // track.
                                            selectedIndex = (stops.lastIndex).coerceAtLeast(0)
                                        }
                                    }
                                )
                            }
                        }
                    }
                }

                // Tabs
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(morandi.panelHi.copy(alpha = 0.5f))
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Tab 0 shows the built-in presets; the selected tab is drawn with an accent
                    // tint and bold text.
                    Box(
                        modifier = Modifier.weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (tabIndex == 0) morandi.accent.copy(alpha = 0.15f) else Color.Transparent)
                            .noRippleClickable { tabIndex = 0 }
                            .padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(stringResource(R.string.gradient_builtin_presets), fontSize = 13.sp,
                            fontWeight = if (tabIndex == 0) FontWeight.Bold else FontWeight.Normal,
                            color = if (tabIndex == 0) morandi.accent else morandi.subText)
                    }
                    // Tab 1 shows the user's saved presets and the save button.
                    Box(
                        modifier = Modifier.weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (tabIndex == 1) morandi.accent.copy(alpha = 0.15f) else Color.Transparent)
                            .noRippleClickable { tabIndex = 1 }
                            .padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(stringResource(R.string.gradient_custom_presets), fontSize = 13.sp,
                            fontWeight = if (tabIndex == 1) FontWeight.Bold else FontWeight.Normal,
                            color = if (tabIndex == 1) morandi.accent else morandi.subText)
                    }
                }

                // Preset grid, two per row
                if (tabIndex == 0) {
                    // maxItemsInEachRow 2 with weight(1f) on each swatch makes two equal-width
                    // swatches share a row.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        maxItemsInEachRow = 2
                    ) {
                        // Each swatch draws its preset's stops as given, without sorting.
                        GradientPresetManager.BUILTIN_PRESETS.forEach { preset ->
                            val swatchColors = preset.stops.map { it.position to Color(it.colorArgb) }.toTypedArray()
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(38.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Brush.horizontalGradient(*swatchColors))
                                    .border(1.dp, morandi.panelHi, RoundedCornerShape(8.dp))
                                    .clickable {
                                        // Loading a preset replaces every stop and resets
                                        // selection to the first one; this is only committed to
                                        // gradientState when the dialog closes.
                                        stops.clear()
                                        preset.stops.forEach { stops.add(EditableStop(it.position, Color(it.colorArgb))) }
                                        selectedIndex = 0
                                    }
                                    .padding(horizontal = 8.dp),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                // Uses the string resource when the preset has one, otherwise
                                // nameStr, otherwise an empty label.
                                Text(
                                    text = preset.nameRes?.let { stringResource(it) } ?: preset.nameStr.orEmpty(),
                                    modifier = Modifier
                                        .shadow(2.dp)
                                        .background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(4.dp))
                                        .padding(horizontal = 4.dp, vertical = 2.dp),
                                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                } else {
                    // Custom presets tab
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Save current as preset
                        ReTextButton(stringResource(R.string.gradient_save_preset), {
                            // A fresh random id identifies the preset, so deletion by id removes
                            // only this entry even if two presets share a name.
                            val id = UUID.randomUUID().toString()
                            // Numbered from the current count, so after a deletion a new name can
                            // repeat an existing one; for example, with three presets, deleting
                            // one and saving gives a second "Custom 3".
                            val name = "Custom ${userPresets.size + 1}"
                            // Stored sorted by position and as ARGB ints, the same form the preset
                            // stops are read back from.
                            val presetStops = stops.sortedBy { it.pos }.map { GradientColorStop(it.pos, it.color.toArgb()) }
                            val preset = GradientPreset(id = id, nameStr = name, stops = presetStops, isBuiltIn = false)
                            // A new list is assigned rather than mutating the old one, so the
                            // state change triggers recomposition. It is then saved to storage at
                            // once.
                            userPresets = userPresets + preset
                            GradientPresetManager.saveUserPresets(context, userPresets)
                        }, modifier = Modifier.fillMaxWidth())

                        // Saved presets grid
                        if (userPresets.isEmpty()) {
                            // With no saved presets, the tab label text is shown again in muted
                            // colour as the empty state.
                            Text(stringResource(R.string.gradient_custom_presets), color = morandi.subText, fontSize = 12.sp,
                                modifier = Modifier.padding(vertical = 8.dp))
                        } else {
                            FlowRow(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                maxItemsInEachRow = 2
                            ) {
                                userPresets.forEach { preset ->
                                    val swatchColors = preset.stops.map { it.position to Color(it.colorArgb) }.toTypedArray()
                                    // Same tap-to-load behaviour as the built-in swatches, plus a
                                    // delete icon at the end.
                                    Row(
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(38.dp)
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(Brush.horizontalGradient(*swatchColors))
                                            .border(1.dp, morandi.panelHi, RoundedCornerShape(8.dp))
                                            .clickable {
                                                stops.clear()
                                                preset.stops.forEach { stops.add(EditableStop(it.position, Color(it.colorArgb))) }
                                                selectedIndex = 0
                                            }
                                            .padding(horizontal = 6.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(preset.nameStr.orEmpty(),
                                            modifier = Modifier
                                                .background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(4.dp))
                                                .padding(horizontal = 4.dp, vertical = 2.dp),
                                            color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                        Icon(painterResource(R.drawable.ic_x), null,
                                            modifier = Modifier.size(16.dp).noRippleClickable {
                                                // Removes by id and persists immediately; the stops
                                                // currently being edited are not affected.
                                                userPresets = userPresets.filter { it.id != preset.id }
                                                GradientPresetManager.saveUserPresets(context, userPresets)
                                            }, tint = Color.White
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Confirm button
                ReTextButton(stringResource(R.string.confirm), {
                    // Commits the stops the same way as the other two exits.
                    applyStopsToState(stops, gradientState)
                    onDismiss()
                }, modifier = Modifier.fillMaxWidth(), isPrimary = true)
            }

            // Overlay compact color picker for the selected stop
            if (showPicker) {
                // The picker's applied colour is set on the stop object in place.
                val selected = stops.getOrNull(selectedIndex)
                // Placed after the Column inside the same Box, so the popup is drawn above the
                // editor. The captured stop object is recoloured in place, so the change stays
                // with that stop even if selectedIndex changes later.
                if (selected != null) {
                    CompactColorPickerPopup(
                        title = stringResource(R.string.gradient_set_stop_color),
                        initialColor = selected.color,
                        onColorSelected = { newColor -> selected.color = newColor },
                        onDismiss = { showPicker = false }
                    )
                }
            }
        }
    }
}

// Interpolate color between the two adjacent stops for a given position
fun interpolateColorAt(sortedStops: List<EditableStop>, pos: Float): Color {
    if (sortedStops.isEmpty()) return Color.White
    if (pos <= sortedStops.first().pos) return sortedStops.first().color
    if (pos >= sortedStops.last().pos) return sortedStops.last().color
    for (i in 0 until sortedStops.size - 1) {
        val s1 = sortedStops[i]; val s2 = sortedStops[i + 1]
        if (pos in s1.pos..s2.pos) {
            // The denominator is held to at least 0.0001 so two stops at the same position cannot
            // divide by zero. In that case pos equals both, f is 0 and the first stop's colour is
            // used.
            val f = ((pos - s1.pos) / (s2.pos - s1.pos).coerceAtLeast(0.0001f)).coerceIn(0f, 1f)
            return Color(
                red = s1.color.red + (s2.color.red - s1.color.red) * f,
                green = s1.color.green + (s2.color.green - s1.color.green) * f,
                blue = s1.color.blue + (s2.color.blue - s1.color.blue) * f,
                alpha = s1.color.alpha + (s2.color.alpha - s1.color.alpha) * f,
            )
        }
    }
    // Returned only when no interval contained pos.
    return sortedStops.last().color
}

// Write editable stops back to GradientState
private fun applyStopsToState(stops: List<EditableStop>, state: GradientState) {
    val sorted = stops.sortedBy { it.pos }.map { GradientColorStop(it.pos.coerceIn(0f, 1f), it.color.toArgb()) }
    state.setCustomStops(sorted)
}
