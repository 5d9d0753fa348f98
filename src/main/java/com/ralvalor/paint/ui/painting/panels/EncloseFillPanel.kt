/*
 * Draws the floating options panel for the enclose-fill tool and routes each control's changes
 * back to the view model. Close gap, tolerance, sample layers, expand and feather arrive as
 * parameters whose defaults read the view model, and each has a callback whose default calls the
 * matching update function, so a caller can override either side. Region mode, the specific color
 * and the contour switch bypass parameters and are read and written on `vm` directly. A local
 * `expanded` flag decides whether the advanced section under the top row is shown.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateEncloseFillCloseGap
import com.ralvalor.paint.core.updateEncloseFillExpand
import com.ralvalor.paint.core.updateEncloseFillFeather
import com.ralvalor.paint.core.updateEncloseFillIncludeContour
import com.ralvalor.paint.core.updateEncloseFillRegionMode
import com.ralvalor.paint.core.updateEncloseFillSampleLayers
import com.ralvalor.paint.core.updateEncloseFillSpecificColor
import com.ralvalor.paint.core.updateEncloseFillTolerance
import com.ralvalor.paint.model.EncloseFillRegionMode
import com.ralvalor.paint.ui.theme.morandi
import dev.chrisbanes.haze.HazeState

/**
 * Builds the sample-source choices, whose Int values are what `sampleLayers` holds: 0 means the
 * current layer and 1 means all layers. It is composable only because `stringResource` must run
 * during composition.
 */
@Composable
private fun getEncloseFillSampleOptions(): List<ToolDropdownItemData<Int>> = listOf(
    ToolDropdownItemData(0, R.drawable.ic_rect, stringResource(R.string.selection_current_layer)),
    ToolDropdownItemData(1, R.drawable.ic_layers, stringResource(R.string.selection_all_layers)),
)

/**
 * Lists the four region modes in dropdown order; both specific-color modes share the picker icon.
 */
@Composable
private fun getEncloseFillRegionModeOptions(): List<ToolDropdownItemData<EncloseFillRegionMode>> = listOf(
    ToolDropdownItemData(EncloseFillRegionMode.ALL, R.drawable.ic_enclose_fill, stringResource(R.string.enclose_fill_mode_all)),
    ToolDropdownItemData(EncloseFillRegionMode.TRANSPARENT, R.drawable.ic_enclose_fill, stringResource(R.string.enclose_fill_mode_transparent)),
    ToolDropdownItemData(EncloseFillRegionMode.SPECIFIC_COLOR, R.drawable.ic_picker, stringResource(R.string.enclose_fill_mode_specific_color)),
    ToolDropdownItemData(EncloseFillRegionMode.EXCEPT_SPECIFIC_COLOR, R.drawable.ic_picker, stringResource(R.string.enclose_fill_mode_except_specific_color)),
)

/**
 * Default arguments are evaluated at each call, so with no overrides every recomposition rereads
 * the view model values. `hazeState` is only forwarded to `ToolFloatPanel`.
 */
@Composable
fun EncloseFillPanel(
    vm: PaintViewModel,
    closeGap: Int = vm.encloseFillCloseGap,
    onCloseGap: (Int) -> Unit = { vm.updateEncloseFillCloseGap(it) },
    tolerance: Int = vm.encloseFillTolerance,
    onTolerance: (Int) -> Unit = { vm.updateEncloseFillTolerance(it) },
    sampleLayers: Int = vm.encloseFillSampleLayers,
    onSampleLayers: (Int) -> Unit = { vm.updateEncloseFillSampleLayers(it) },
    expand: Int = vm.encloseFillExpand,
    onExpand: (Int) -> Unit = { vm.updateEncloseFillExpand(it) },
    feather: Int = vm.encloseFillFeather,
    onFeather: (Int) -> Unit = { vm.updateEncloseFillFeather(it) },
    hazeState: HazeState? = null,
) {
    val sampleOptions = getEncloseFillSampleOptions()
    val regionModeOptions = getEncloseFillRegionModeOptions()
    // Held with `remember`, so the panel starts collapsed each time it enters composition and
    // keeps its state across recompositions.
    var expanded by remember { mutableStateOf(false) }

    ToolFloatPanel(
        modifier = Modifier,
        vm = vm,
        hazeState = hazeState,
    ) {
        Column(
            modifier = Modifier.width(320.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The top row puts the sample dropdown, the close-gap slider and the expand toggle
                // side by side.
                ToolBubbleDropdown(
                    items = sampleOptions,
                    selected = sampleLayers,
                    onSelect = onSampleLayers,
                    labelOverride = if (sampleLayers == 0) {
                        stringResource(R.string.fill_sample_current_short)
                    } else {
                        stringResource(R.string.fill_sample_all_short)
                    },
                )
                // `weight(1f)` gives the slider whatever width is left after the dropdown and the
                // toggle button are measured.
                Box(modifier = Modifier.weight(1f)) {
                    // The thumb position is clamped to 0..32 but the text is not, so a stored 40
                    // shows the thumb at the end while the text reads "40px". `toInt` truncates
                    // the slider float, so 12.7 is reported as 12.
                    ToolFloatSlider(
                        label = stringResource(R.string.fill_close_gap),
                        valueText = "${closeGap}px",
                        range = 0f..32f,
                        value = closeGap.toFloat().coerceIn(0f, 32f),
                        onValue = { onCloseGap(it.toInt()) },
                    )
                }
                // Flips the local `expanded` flag, which switches the label between its collapse
                // and properties texts and shows the advanced section below.
                ToolActionButton(
                    iconRes = R.drawable.ic_sliders,
                    label = if (expanded) stringResource(R.string.selection_collapse) else stringResource(R.string.selection_props),
                    active = expanded,
                    onClick = { expanded = !expanded },
                )
            }

            // The advanced controls are added to composition only while `expanded` is true, and
            // they animate in and out.
            AnimatedVisibility(visible = expanded) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Because `when` is used here as an expression over the enum, adding a new
                        // `EncloseFillRegionMode` constant will not compile until a short label
                        // branch is added here.
                        val modeLabel = when (vm.encloseFillRegionMode) {
                            EncloseFillRegionMode.ALL -> stringResource(R.string.enclose_fill_mode_all_short)
                            EncloseFillRegionMode.TRANSPARENT -> stringResource(R.string.enclose_fill_mode_transparent_short)
                            EncloseFillRegionMode.SPECIFIC_COLOR -> stringResource(R.string.enclose_fill_mode_specific_color_short)
                            EncloseFillRegionMode.EXCEPT_SPECIFIC_COLOR -> stringResource(R.string.enclose_fill_mode_except_specific_color_short)
                        }
                        ToolBubbleDropdown(
                            items = regionModeOptions,
                            selected = vm.encloseFillRegionMode,
                            onSelect = { vm.updateEncloseFillRegionMode(it) },
                            labelOverride = modeLabel,
                        )
                        // The color row appears only for the two modes that compare against a
                        // specific color, and it takes the remaining row width next to the mode
                        // dropdown.
                        if (vm.encloseFillRegionMode == EncloseFillRegionMode.SPECIFIC_COLOR ||
                            vm.encloseFillRegionMode == EncloseFillRegionMode.EXCEPT_SPECIFIC_COLOR
                        ) {
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(morandi.panelHi)
                                    .clickable {
                                        // Brush colors that cannot be parsed are ignored.
                                        runCatching {
                                            // `parseColor` turns the brush color string into a
                                            // packed ARGB Int and throws on text it cannot read.
                                            // The Int it returns is what the swatch below passes
                                            // to `Color(Int)`.
                                            android.graphics.Color.parseColor(vm.brushColor)
                                        }.onSuccess { vm.updateEncloseFillSpecificColor(it) }
                                    }
                                    .padding(horizontal = 8.dp, vertical = 6.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    stringResource(R.string.enclose_fill_use_current_color),
                                    color = morandi.text,
                                    fontSize = 11.sp,
                                )
                                // The swatch shows the stored specific color, not the brush color,
                                // so the two can differ until the row is tapped again.
                                Box(
                                    modifier = Modifier
                                        .size(16.dp)
                                        .clip(CircleShape)
                                        .background(Color(vm.encloseFillSpecificColor))
                                        .border(1.dp, morandi.border, CircleShape),
                                )
                            }
                        }
                    }
                    // Tolerance runs from 1 to 100, and the thumb is clamped the same way. A
                    // stored 0 puts the thumb at 1 while the text still reads "0".
                    ToolFloatSlider(
                        label = stringResource(R.string.fill_tolerance),
                        valueText = "$tolerance",
                        range = 1f..100f,
                        value = tolerance.toFloat().coerceIn(1f, 100f),
                        onValue = { onTolerance(it.toInt()) },
                        labelWidth = 48.dp,
                    )
                    // Unlike the other sliders this range is negative at its low end. `toInt`
                    // truncates toward zero, so a slider value of -3.6 is reported as -3, not -4.
                    ToolFloatSlider(
                        label = stringResource(R.string.fill_expand),
                        valueText = "${expand}px",
                        range = -16f..32f,
                        value = expand.toFloat().coerceIn(-16f, 32f),
                        onValue = { onExpand(it.toInt()) },
                        labelWidth = 48.dp,
                    )
                    // Feather uses the same 0..32 range and clamping as close gap, with a fixed
                    // 48dp label width so the three advanced sliders line up.
                    ToolFloatSlider(
                        label = stringResource(R.string.fill_feather),
                        valueText = "${feather}px",
                        range = 0f..32f,
                        value = feather.toFloat().coerceIn(0f, 32f),
                        onValue = { onFeather(it.toInt()) },
                        labelWidth = 48.dp,
                    )
                    // The contour row puts its label on the left and the switch on the far right.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 2.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            stringResource(R.string.enclose_fill_include_contour),
                            color = morandi.subText,
                            fontSize = 12.sp,
                        )
                        // The switch's state and change go straight to the view model, with no
                        // parameter for a caller to override; the checked colors use the accent
                        // and its half-alpha for the track.
                        Switch(
                            checked = vm.encloseFillIncludeContour,
                            onCheckedChange = { vm.updateEncloseFillIncludeContour(it) },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = morandi.accent,
                                checkedTrackColor = morandi.accent.copy(alpha = 0.5f),
                                uncheckedThumbColor = morandi.subText,
                                uncheckedTrackColor = morandi.panelHi,
                            ),
                        )
                    }
                }
            }
        }
    }
}
