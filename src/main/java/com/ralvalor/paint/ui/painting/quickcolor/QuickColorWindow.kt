/*
 * Shows a floating colour picker in which hue, saturation and value live in local state, and every
 * edit is written back as the brush colour in hex. An effect keyed on the model's brush colour
 * reloads the local values when that colour changes, unless a control is being held at that
 * moment. The start and end callbacks, shared by all the pages, set the interacting flag that
 * blocks this reload. The header row drags the window, picks one of four tabs and shows a live
 * preview swatch.
 */
package com.ralvalor.paint.ui.painting.quickcolor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.persistQuickColorState
import com.ralvalor.paint.core.updateBrushColor
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.PanelCloseButton
import com.ralvalor.paint.ui.painting.panels.PalettesPage
import com.ralvalor.paint.ui.painting.panels.SlidersNumericPage
import com.ralvalor.paint.ui.painting.panels.WheelColorPage
import com.ralvalor.paint.ui.painting.panels.dragHue
import com.ralvalor.paint.ui.painting.panels.hsvModelToRgb
import com.ralvalor.paint.ui.painting.panels.hueToPureColor
import com.ralvalor.paint.ui.painting.panels.rainbowHueColors
import com.ralvalor.paint.ui.painting.panels.rgbToHsvModel
import com.ralvalor.paint.ui.theme.morandi
import dev.chrisbanes.haze.HazeState
import com.ralvalor.paint.ui.painting.QuickWindowFrame
import com.ralvalor.paint.ui.painting.rememberQuickWindowPlace
import com.ralvalor.paint.ui.painting.quickWindowOffset
import com.ralvalor.paint.ui.painting.quickWindowDrag

/**
 * The floating quick colour window: four pages (wheel, palettes, saturation/value square,
 * sliders) behind the tab icons; every pick becomes the brush colour.
 */
@Composable
fun QuickColorWindow(
    model: PaintViewModel,
    hazeState: HazeState?,
    popupOpacity: Float,
    onClose: () -> Unit,
) {
    // Each window keeps its own position and size fields on the model, so this place reads and
    // writes only the quick colour fields.
    val place = rememberQuickWindowPlace(model::quickColorWindowX, model::quickColorWindowY, 212.dp, 272.dp)
    // Tab index is 0 for wheel, 1 for palettes, 2 for the saturation/value square and anything
    // else for sliders; the window opens on the square.
    var tab by remember { mutableIntStateOf(2) }
    // Hue is kept as the state object itself rather than a delegated var, because dragHue takes
    // the state and writes into it during the drag.
    val hue = remember { mutableFloatStateOf(0f) }
    var sat by remember { mutableFloatStateOf(1f) }
    var value by remember { mutableFloatStateOf(1f) }
    // True between a control's start and end callbacks.
    var interacting by remember { mutableStateOf(false) }

    // The brush colour changed elsewhere: the controls follow it (not while a control is held).
    LaunchedEffect(model.brushColor) {
        // A colour change that arrives while a control is held is skipped for good, because the
        // effect reruns only when brushColor changes again, not when interacting clears.
        if (interacting) return@LaunchedEffect
        // parseColor throws on a string it cannot read; runCatching swallows that, so the controls
        // simply keep their current values.
        runCatching { android.graphics.Color.parseColor(model.brushColor) }.onSuccess {
            // The colour is split using the model's colour model, and the result is read as hue,
            // saturation and value at indices 0, 1 and 2.
            val hsv = rgbToHsvModel(it, model.colorModel)
            hue.floatValue = hsv[0]; sat = hsv[1]; value = hsv[2]
        }
    }
    fun write(h: Float, s: Float, v: Float) {
        // Masking with 0xFFFFFF drops the alpha byte before formatting as six uppercase hex
        // digits; for example, 0xFFFF8000 becomes 0xFF8000 and then "#FF8000".
        updateBrushColor(model, String.format("#%06X", 0xFFFFFF and hsvModelToRgb(h, s, v, model.colorModel)))
    }

    // Here the offset goes to the frame itself, since nothing else is placed beside it.
    QuickWindowFrame(
        model, UiPanelSlot.QUICK_COLOR, place, model::quickColorWindowWidth, model::quickColorWindowHeight, hazeState, popupOpacity,
        Modifier.quickWindowOffset(place),
    ) {
        // The 212 dp width matches the default width passed to rememberQuickWindowPlace above.
        Column(Modifier.width(212.dp).padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The header row is the drag handle, and it is given persistQuickColorState so that
            // the window position is saved.
            Row(
                Modifier.fillMaxWidth().height(32.dp).quickWindowDrag(place) { model.persistQuickColorState() },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The swatch is built from the local hue, saturation and value, not from
                // model.brushColor, so it follows a drag even before the brush colour updates.
                Box(
                    Modifier.size(22.dp).clip(CircleShape).background(Color(hsvModelToRgb(hue.floatValue, sat, value, model.colorModel)))
                        .border(1.dp, morandi.border, CircleShape)
                )
                // The list order sets each tab's index, so reordering these icons changes which
                // page each one opens.
                listOf(colorWheelIcon, paletteIcon, squareIcon, sliderIcon).forEachIndexed { i, icon ->
                    Box(
                        Modifier.size(28.dp).clip(RoundedCornerShape(6.dp))
                            .background(if (tab == i) morandi.accent.copy(alpha = 0.22f) else Color.Transparent)
                            .clickable { tab = i },
                        contentAlignment = Alignment.Center,
                    ) { icon(if (tab == i) morandi.accentHi else morandi.icon) }
                }
                PanelCloseButton(onClick = onClose)
            }
            // Read here because stringResource is composable and cannot be called inside the
            // non-composable semantics block.
            val squareLabel = stringResource(R.string.color_tab_square)
            val start = { interacting = true }
            val end = { interacting = false }
            when (tab) {
                // Each callback stores what changed and writes the colour with the current values
                // of the other components; the four callbacks cover hue, saturation and value
                // together, saturation alone and value alone.
                0 -> WheelColorPage(
                    model, hue.floatValue, sat, value,
                    { hue.floatValue = it; write(it, sat, value) },
                    { s, v -> sat = s; value = v; write(hue.floatValue, s, v) },
                    { sat = it; write(hue.floatValue, it, value) },
                    { value = it; write(hue.floatValue, sat, it) },
                    start, end,
                )
                // Palette picks write the hex string directly and skip the local values; the
                // controls catch up only through the brushColor effect above.
                1 -> PalettesPage(model) { hex -> updateBrushColor(model, hex) }
                2 -> {
                    // Across the square, saturation runs from white to the pure hue, and from top
                    // to bottom a black overlay fades in for value.
                    Box(
                        Modifier.fillMaxWidth().aspectRatio(1f).semantics { contentDescription = squareLabel }.clip(RoundedCornerShape(8.dp))
                            .background(Brush.horizontalGradient(listOf(Color.White, hueToPureColor(hue.floatValue))))
                            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                            .pointerInput(Unit) {
                                // awaitEachGesture restarts the block for every new gesture, so
                                // each touch gets its own start and end around detectSatValDrag.
                                awaitEachGesture {
                                    detectSatValDrag(start, { s, v -> sat = s; value = v; write(hue.floatValue, s, v) }, end)
                                }
                            }
                    )
                    // dragHue updates the hue state during the gesture, so the swatch and the
                    // square follow it live, but the brush colour is written only once, after
                    // dragHue returns.
                    Box(
                        Modifier.fillMaxWidth().height(18.dp).clip(RoundedCornerShape(9.dp))
                            .background(Brush.horizontalGradient(rainbowHueColors))
                            .pointerInput(Unit) { awaitEachGesture { start(); dragHue(hue); write(hue.floatValue, sat, value); end() } }
                    )
                }
                else -> SlidersNumericPage(
                    model, hue.floatValue, sat, value,
                    { h, s, v -> hue.floatValue = h; sat = s; value = v; write(h, s, v) },
                    start, end,
                )
            }
        }
    }
}
