/*
 * Builds the floating option panels for the gradient and fill tools on top of PaintViewModel. Each
 * panel reads its current values from the view model or from parameters, and sends edits out
 * through callbacks, the core update functions, or direct writes to the gradient state.
 * GradientPanel keeps its picker, expand/collapse and measured-width state locally, and the width
 * of its main row sets the width of its collapsible advanced section. FillPanel takes each value
 * with a matching callback, both defaulting to the view model, so a caller can redirect either
 * one. The option lists are rebuilt on each composition because their labels come from string
 * resources.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.cancelActiveGradient
import com.ralvalor.paint.core.commitActiveGradient
import com.ralvalor.paint.core.updateFillCloseGap
import com.ralvalor.paint.core.updateFillExpand
import com.ralvalor.paint.core.updateFillFeather
import com.ralvalor.paint.core.updateFillSampleLayers
import com.ralvalor.paint.core.updateFillTolerance
import com.ralvalor.paint.core.updateGradientRepeat
import com.ralvalor.paint.core.updateGradientReverse
import com.ralvalor.paint.ui.components.noRippleClickable
import com.ralvalor.paint.ui.theme.morandi
import dev.chrisbanes.haze.HazeState
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Keys 0 to 4 line up with the Int `type` that GradientPanel passes as the selected value, and the
 * dropdown's Int choice goes straight to `onType`.
 */
@Composable
private fun getGradientTypeOptions() = listOf(
    ToolDropdownItemData(0, R.drawable.ic_grad_linear, stringResource(R.string.gradient_type_linear)),
    ToolDropdownItemData(1, R.drawable.ic_grad_radial, stringResource(R.string.gradient_type_radial)),
    ToolDropdownItemData(2, R.drawable.ic_grad_angle, stringResource(R.string.gradient_type_angle)),
    ToolDropdownItemData(3, R.drawable.ic_grad_symmetric, stringResource(R.string.gradient_type_symmetric)),
    ToolDropdownItemData(4, R.drawable.ic_grad_diamond, stringResource(R.string.gradient_type_diamond))
)

/**
 * Keys 0 to 2 are matched against `repeat`, which defaults to vm.gradientRepeat, and the choice is
 * handed to `onRepeat` unchanged.
 */
@Composable
private fun getGradientRepeatOptions() = listOf(
    ToolDropdownItemData(0, R.drawable.ic_repeat_none, stringResource(R.string.gradient_repeat_none)),
    ToolDropdownItemData(1, R.drawable.ic_repeat_loop, stringResource(R.string.gradient_repeat_loop)),
    ToolDropdownItemData(2, R.drawable.ic_repeat_mirror, stringResource(R.string.gradient_repeat_mirror))
)

/**
 * Unlike the other lists, these keys are strings, because they are compared with and written
 * straight back into gradientState.blendMode.
 */
@Composable
private fun getGradientBlendOptions() = listOf(
    ToolDropdownItemData("normal", R.drawable.ic_blend_normal, stringResource(R.string.brush_studio_blend_normal)),
    ToolDropdownItemData("multiply", R.drawable.ic_blend_multiply, stringResource(R.string.brush_studio_blend_multiply)),
    ToolDropdownItemData("screen", R.drawable.ic_blend_screen, stringResource(R.string.brush_studio_blend_screen)),
    ToolDropdownItemData("overlay", R.drawable.ic_layers, stringResource(R.string.brush_studio_blend_overlay)),
    ToolDropdownItemData("soft_light", R.drawable.ic_blend_softlight, stringResource(R.string.brush_studio_blend_soft_light)),
    ToolDropdownItemData("hard_light", R.drawable.ic_blend_hardlight, stringResource(R.string.brush_studio_blend_hard_light)),
    ToolDropdownItemData("dodge", R.drawable.ic_blend_dodge, stringResource(R.string.brush_studio_blend_dodge)),
    ToolDropdownItemData("burn", R.drawable.ic_blend_burn, stringResource(R.string.brush_studio_blend_burn))
)

/**
 * Key 0 means the current layer only and 1 means all layers; FillPanel picks its short label by
 * testing for 0, so any nonzero value shows the all-layers label.
 */
@Composable
private fun getFillSampleOptions() = listOf(
    ToolDropdownItemData(0, R.drawable.ic_rect, stringResource(R.string.selection_current_layer)),
    ToolDropdownItemData(1, R.drawable.ic_layers, stringResource(R.string.selection_all_layers))
)

/**
 * The order here must match both `currentSourceMode` and the `when` in the source dropdown's
 * onSelect, which each treat 0, 1 and 2 as these same three modes.
 */
@Composable
private fun getGradientSourceOptions() = listOf(
    ToolDropdownItemData(0, R.drawable.ic_circle, stringResource(R.string.gradient_dynamic_fg_trans)),
    ToolDropdownItemData(1, R.drawable.ic_palette, stringResource(R.string.gradient_dynamic_fg_bg)),
    ToolDropdownItemData(2, R.drawable.ic_sliders, stringResource(R.string.gradient_custom_presets))
)

/**
 * `type` has no default, so the caller always owns the gradient type, while repeat and reverse
 * fall back to the view model and its update functions when the caller passes nothing.
 */
@Composable
fun GradientPanel(
    vm: PaintViewModel,
    type: Int,
    onType: (Int) -> Unit,
    repeat: Int = vm.gradientRepeat,
    onRepeat: (Int) -> Unit = { updateGradientRepeat(vm, it) },
    reverse: Boolean = vm.gradientReverse,
    onReverse: (Boolean) -> Unit = { updateGradientReverse(vm, it) },
    hazeState: HazeState? = null
) {
    // The gradient state is read once per composition, and several controls below write to it
    // directly instead of going through callbacks.
    val gradientState = vm.gradientState
    var showPicker by remember { mutableStateOf(false) }
    var showProps by remember { mutableStateOf(false) }
    // Stays null until the main row reports a nonzero width; the advanced section uses it to size
    // itself and falls back to a bounded width while it is null.
    var shellWidthDp by remember { mutableStateOf<Dp?>(null) }

    // Brush colors are kept as color strings; remember is keyed on each string, so the string is
    // parsed again only when it changes, and a string that fails to parse shows black for the
    // primary color or white for the secondary one.
    val primaryColor = remember(vm.brushColor) { try { Color(android.graphics.Color.parseColor(vm.brushColor)) } catch (e: Exception) { Color.Black } }
    val secondaryColor = remember(vm.brushSecondaryColor) { try { Color(android.graphics.Color.parseColor(vm.brushSecondaryColor)) } catch (e: Exception) { Color.White } }

    // These calls read string resources, so they must run during composition and cannot be moved
    // into the click lambdas.
    val sourceOptions = getGradientSourceOptions()
    val typeOptions = getGradientTypeOptions()
    val repeatOptions = getGradientRepeatOptions()
    val blendOptions = getGradientBlendOptions()

    // Source dropdown index: 0 = foreground to transparent, 1 = foreground to background, 2 = custom stops
    val currentSourceMode = when {
        // The foreground-to-transparent flag is checked first, so if both dynamic flags were ever
        // set, the dropdown would show mode 0.
        gradientState.isDynamicFgTrans -> 0
        gradientState.isDynamicFgBg -> 1
        else -> 2
    }

    // The dialog is composed only while the flag is set, and its dismiss callback is the only
    // place in this panel that clears it.
    if (showPicker) {
        GradientPickerDialog(gradientState, primaryColor, secondaryColor, onDismiss = { showPicker = false })
    }

    // The density is captured here because onSizeChanged reports pixels, and these must be turned
    // into dp for shellWidthDp.
    val density = LocalDensity.current
    ToolFloatPanel(Modifier, vm, hazeState) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.animateContentSize(animationSpec = spring(dampingRatio = 0.85f, stiffness = 500f))
        ) {
            // Main row
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .onSizeChanged { if (it.width > 0) shellWidthDp = with(density) { it.width.toDp() } }
            ) {
                // Gradient color preview
                Box(
                    modifier = Modifier
                        .height(30.dp)
                        .width(44.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            Brush.horizontalGradient(
                                *if (gradientState.getEffectiveStops(primaryColor, secondaryColor).size >= 2)
                                    gradientState.getEffectiveStops(primaryColor, secondaryColor).map { it.position to Color(it.colorArgb) }.toTypedArray()
                                else arrayOf(0f to Color.Black, 1f to Color.White)
                            )
                        )
                        .border(1.dp, morandi.panelHi, RoundedCornerShape(8.dp))
                        .noRippleClickable {
                            // In a dynamic mode, the stops currently derived from the brush colors
                            // are stored as custom stops before the picker opens, so the picker
                            // starts from the colors the preview shows.
                            if (gradientState.isDynamicFgTrans || gradientState.isDynamicFgBg) {
                                gradientState.setCustomStops(gradientState.getEffectiveStops(primaryColor, secondaryColor))
                            }
                            showPicker = true
                        }
                )

                // Source selection (Dropdown)
                ToolBubbleDropdown(
                    items = sourceOptions,
                    selected = currentSourceMode,
                    onSelect = { index ->
                        when (index) {
                            // Modes 0 and 1 take effect at once without a dialog; mode 2 first
                            // stores the effective stops as custom stops, as the preview tap does,
                            // and then opens the picker.
                            0 -> gradientState.setDynamicFgTrans()
                            1 -> gradientState.setDynamicFgBg()
                            2 -> {
                                if (gradientState.isDynamicFgTrans || gradientState.isDynamicFgBg) {
                                    gradientState.setCustomStops(gradientState.getEffectiveStops(primaryColor, secondaryColor))
                                }
                                showPicker = true
                            }
                        }
                    }
                )

                // Type selection (Dropdown)
                ToolBubbleDropdown(
                    items = typeOptions,
                    selected = type,
                    onSelect = onType
                )

                // Reverse toggle
                ToolActionButton(
                    iconRes = R.drawable.ic_refresh,
                    label = stringResource(R.string.gradient_reverse),
                    active = reverse,
                    onClick = { onReverse(!reverse) }
                )

                // Advanced props toggle
                ToolActionButton(
                    iconRes = R.drawable.ic_sliders,
                    label = stringResource(if (showProps) R.string.selection_collapse else R.string.selection_props),
                    active = showProps,
                    onClick = { showProps = !showProps }
                )

                // Commit / Cancel (only when gradient is in progress)
                if (gradientState.active) {
                    // Shown only while gradientState.active is true; commit and cancel both go
                    // through core functions with the view model rather than through the gradient
                    // state directly.
                    ToolActionButton(iconRes = R.drawable.ic_check, label = stringResource(R.string.confirm), primary = true, onClick = { commitActiveGradient(vm) })
                    ToolActionButton(iconRes = R.drawable.ic_x, label = stringResource(R.string.cancel), danger = true, onClick = { cancelActiveGradient(vm) })
                }
            }

            // ── Advanced properties (collapsible) ──
            androidx.compose.animation.AnimatedVisibility(visible = showProps, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                // The measured row width is used with a floor of 260dp: a row measured at 220dp
                // gives 260dp, and one at 300dp keeps 300dp. Before any measurement, the section
                // may range from 260dp to 360dp.
                val mainMod = if (shellWidthDp != null) Modifier.width(shellWidthDp!!.coerceAtLeast(260.dp)) else Modifier.widthIn(260.dp, 360.dp)
                // Opacity is stored as a fraction and shown as a percentage, so 0.45 reads "45%".
                // The slider value is clamped to 1..100, so a stored 0 puts the thumb at 1 while
                // the text still reads "0%".
                Column(
                    modifier = mainMod.padding(top = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // This row scrolls sideways on its own, so a narrow shell width never clips
                    // the repeat, blend and dither controls.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    ) {
                        // Repeat (Dropdown)
                        ToolBubbleDropdown(
                            items = repeatOptions,
                            selected = repeat,
                            onSelect = onRepeat
                        )

                        // Blend mode (Dropdown)
                        ToolBubbleDropdown(
                            items = blendOptions,
                            selected = gradientState.blendMode,
                            onSelect = { gradientState.blendMode = it }
                        )

                        // Dither toggle
                        ToolFloatChip(stringResource(R.string.gradient_dither), gradientState.dither, onClick = { gradientState.dither = !gradientState.dither })
                    }

                    // Opacity slider
                    ToolFloatSlider(
                        label = stringResource(R.string.gradient_opacity),
                        valueText = "${(gradientState.opacity * 100f).toInt()}%",
                        range = 1f..100f,
                        value = (gradientState.opacity * 100f).coerceIn(1f, 100f),
                        onValue = { gradientState.opacity = it / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        labelWidth = 56.dp
                    )
                }
            }
        }
    }
}
/**
 * Each fill setting arrives as a value plus a callback, and both default to the matching view
 * model field and core update function; a caller that overrides only the value still writes
 * through to the view model.
 */
@Composable
fun FillPanel(vm: PaintViewModel, tolerance: Int = vm.fillTolerance, onTolerance: (Int) -> Unit = { updateFillTolerance(vm, it) }, sampleLayers: Int = vm.fillSampleLayers, onSampleLayers: (Int) -> Unit = { updateFillSampleLayers(vm, it) }, expand: Int = vm.fillExpand, onExpand: (Int) -> Unit = { updateFillExpand(vm, it) }, feather: Int = vm.fillFeather, onFeather: (Int) -> Unit = { updateFillFeather(vm, it) }, closeGap: Int = vm.fillCloseGap, onCloseGap: (Int) -> Unit = { updateFillCloseGap(vm, it) }, hazeState: HazeState? = null) {
    // Built during composition because its labels come from string resources.
    val fillSampleOptions = getFillSampleOptions()
    var showProps by remember { mutableStateOf(false) }
    // Local flag for the pattern dialog; choosing or clearing a pattern only changes
    // vm.fillPattern and leaves the dialog open until its dismiss callback runs.
    var showPatternPicker by remember { mutableStateOf(false) }

    // The three lambdas are positional, so their order must match PatternPickerDialog's parameter
    // order.
    if (showPatternPicker) {
        // Pattern chosen, dismissed, cleared
        PatternPickerDialog(
            { vm.fillPattern = it },
            { showPatternPicker = false },
            { vm.fillPattern = null }
        )
    }

    ToolFloatPanel(Modifier, vm, hazeState) {
        // A fixed width of 320dp lets the tolerance slider take whatever space the buttons leave
        // in the main row.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.width(320.dp)) {
            // Main row
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // 图案按钮
                ToolActionButton(R.drawable.ic_grid, label = stringResource(R.string.pattern_title), active = vm.fillPattern != null, onClick = { showPatternPicker = true })
                // Sample mode dropdown
                ToolBubbleDropdown(
                    items = fillSampleOptions,
                    selected = sampleLayers,
                    onSelect = onSampleLayers,
                    labelOverride = stringResource(if (sampleLayers == 0) R.string.fill_sample_current_short else R.string.fill_sample_all_short)
                )
                // Tolerance slider
                Box(modifier = Modifier.weight(1f)) {
                    // The thumb is clamped to 1..100, while the text shows the raw tolerance, so a
                    // stored 0 reads "0" with the thumb at 1. Moves are truncated by toInt, so
                    // 42.7 is sent as 42.
                    ToolFloatSlider(
                        label = stringResource(R.string.fill_tolerance),
                        valueText = tolerance.toString(),
                        range = 1f..100f,
                        value = tolerance.toFloat().coerceIn(1f, 100f),
                        onValue = { onTolerance(it.toInt()) }
                    )
                }
                // Advanced props toggle
                ToolActionButton(
                    iconRes = R.drawable.ic_sliders,
                    label = stringResource(if (showProps) R.string.selection_collapse else R.string.selection_props),
                    active = showProps,
                    onClick = { showProps = !showProps }
                )
            }

            // Uses the default enter and exit transitions, unlike the gradient panel, which sets
            // fade plus expand and shrink.
            androidx.compose.animation.AnimatedVisibility(visible = showProps) {
                // Expand allows -16 to 32 px, so negative values are possible, feather allows 0 to
                // 32 px and close gap 0 to 16 px. Each slider clamps only its thumb position,
                // shows the raw stored value in its text, and truncates new values with toInt, so
                // a drag to -3.6 sends -3.
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp)
                ) {
                    // 图案填充属性（当设置了图案时显示）
                    if (vm.fillPattern != null) {
                        // Pattern-specific settings appear only while a pattern is set, and they
                        // disappear at once when the pattern is cleared.
                        PatternFillProperties(vm)
                    }

                    // Expand slider
                    ToolFloatSlider(
                        label = stringResource(R.string.fill_expand),
                        valueText = "${expand}px",
                        range = -16f..32f,
                        value = expand.toFloat().coerceIn(-16f, 32f),
                        onValue = { onExpand(it.toInt()) },
                        labelWidth = 48.dp
                    )
                    // Feather slider
                    ToolFloatSlider(
                        label = stringResource(R.string.fill_feather),
                        valueText = "${feather}px",
                        range = 0f..32f,
                        value = feather.toFloat().coerceIn(0f, 32f),
                        onValue = { onFeather(it.toInt()) },
                        labelWidth = 48.dp
                    )
                    // Close gap slider
                    ToolFloatSlider(
                        label = stringResource(R.string.fill_close_gap),
                        valueText = "${closeGap}px",
                        range = 0f..16f,
                        value = closeGap.toFloat().coerceIn(0f, 16f),
                        onValue = { onCloseGap(it.toInt()) },
                        labelWidth = 48.dp
                    )
                }
            }
        }
    }
}
/**
 * Draws nothing and takes no parameters, so placing it in a layout adds no visible content.
 */
@Composable fun LiquifyPanelStub() {}
