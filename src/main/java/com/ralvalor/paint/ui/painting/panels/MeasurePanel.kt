/*
 * Shows the measure tool's floating options: a trash button that calls the caller's clear
 * callback, a divider, and a 1–8 px line-width slider. Slider changes go to the caller first and
 * are then saved through saveToolOptions on the view model.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.saveToolOptions
import com.ralvalor.paint.ui.theme.morandi

import dev.chrisbanes.haze.HazeState

import kotlin.math.roundToInt

/**
 * Measure options: a clear action plus the line-width slider.
 */
@Composable
internal fun MeasurePanel(
    vm: PaintViewModel,
    strokeWidth: Float,
    onStrokeWidth: (Float) -> Unit,
    onClear: () -> Unit,
    hazeState: HazeState? = null,
) {
    // The panel holds no state of its own; strokeWidth comes from the caller and only changes when
    // onStrokeWidth leads to a recomposition with a new value.
    ToolFloatPanel(
        modifier = Modifier,
        vm = vm,
        hazeState = hazeState,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ToolActionButton(R.drawable.ic_trash, stringResource(R.string.measure_clear),
                onClick = onClear)
            // Divider between the action button and the slider.
            Box(Modifier.width(1.dp).height(28.dp).background(morandi.border.copy(alpha = .5f)))
            // The fixed 180 dp width keeps the slider the same size whatever the label text is.
            Box(Modifier.width(180.dp)) {
                // The label rounds the value, so 3.6 shows as "4px" while the raw float still goes
                // out. On each change onStrokeWidth runs before saveToolOptions(vm), so options
                // are saved on every slider move.
                ToolFloatSlider(stringResource(R.string.measure_stroke_width),
                    "${strokeWidth.roundToInt()}px", 1f..8f, strokeWidth,
                    { onStrokeWidth(it); saveToolOptions(vm) })
            }
        }
    }
}
