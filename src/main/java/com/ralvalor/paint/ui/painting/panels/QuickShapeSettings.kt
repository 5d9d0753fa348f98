/*
 * Renders a collapsible drawer of quick shape settings, reading each flag from PaintViewModel and
 * writing changes back through the matching update extension functions. Only the
 * expanded/collapsed flag lives in this UI; every switch reads its value from the view model, so a
 * toggle shows its new position only after the view model changes and the screen recomposes.
 * QuickShapeOption builds each row from a title string, a hint string and a ReSwitch, and
 * SectionHeader labels the two groups. The two groups appear only while the master flag is on, and
 * the contour row only while box handles are on.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateQuickShapeAngleSnapEnabled
import com.ralvalor.paint.core.updateQuickShapeArcEnabled
import com.ralvalor.paint.core.updateQuickShapeBoxHandlesEnabled
import com.ralvalor.paint.core.updateQuickShapeContourEnabled
import com.ralvalor.paint.core.updateQuickShapeCurveEnabled
import com.ralvalor.paint.core.updateQuickShapeEnabled
import com.ralvalor.paint.core.updateQuickShapePerPointPressureEnabled
import com.ralvalor.paint.core.updateQuickShapeQuadrilateralEnabled
import com.ralvalor.paint.core.updateQuickShapeRelaxedEnabled
import com.ralvalor.paint.ui.components.ReSwitch
import com.ralvalor.paint.ui.theme.morandi

/**
 * Draws a clickable header that opens and closes the drawer and, below it, the animated option
 * list. The caller's modifier comes first in the outer column's chain, so outside sizing or
 * padding applies before this column's own clip and background.
 */
@Composable
fun QuickShapeCollapsibleDrawer(
    vm: PaintViewModel,
    modifier: Modifier = Modifier
) {
    // rememberSaveable keeps the drawer's open state through configuration changes such as
    // rotation. It starts collapsed, so only the header shows at first.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Clip comes before background so the tint follows the 12dp rounded corners.
    // animateContentSize comes before padding, so the animated size includes the padding and the
    // height grows smoothly when the option list opens.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(morandi.border.copy(alpha = 0.18f))
            .animateContentSize()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The whole header row toggles the drawer. Clip comes before clickable so the press ripple
        // keeps rounded corners. Padding comes after clickable, so the 4dp vertical padding is
        // part of the touch area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable { expanded = !expanded }
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon tint shows whether quick shape is on even while the drawer is closed.
                // The content description is null because the title text next to it already labels
                // the row.
                Icon(
                    painter = painterResource(R.drawable.ic_shapes),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (vm.quickShapeEnabled) morandi.accent else morandi.icon
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.quick_shape_drawer_title),
                    color = morandi.text,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The chevron flips 180 degrees while expanded. The rotation switches at once and is
            // not animated; only the content below animates.
            Icon(
                painter = painterResource(R.drawable.ic_chevron_down),
                contentDescription = null,
                modifier = Modifier.size(16.dp).rotate(if (expanded) 180f else 0f),
                tint = morandi.subText
            )
        }

        // The option list expands and fades in together, then shrinks and fades out together. It
        // leaves the composition once the exit animation ends.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The master switch is always visible when the drawer is open. Turning it off
                // removes both groups below it from view.
                QuickShapeOption(
                    title = R.string.quick_shape_setting,
                    hint = R.string.quick_shape_settings_master_hint,
                    enabled = vm.quickShapeEnabled,
                    onChanged = vm::updateQuickShapeEnabled
                )
                // The groups are only hidden while quick shape is off; nothing here writes to
                // their flags, so they show the same values when the master switch is turned back
                // on.
                if (vm.quickShapeEnabled) {
                    SectionHeader(R.string.quick_shape_group_recognition)
                    // The inner group uses a lighter 0.12 alpha tint inside the outer 0.18 one, so
                    // each group stands out as its own block.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(morandi.border.copy(alpha = 0.12f))
                            .padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        QuickShapeOption(
                            title = R.string.quick_shape_quad_setting,
                            hint = R.string.quick_shape_quad_hint,
                            enabled = vm.quickShapeQuadrilateralEnabled,
                            onChanged = vm::updateQuickShapeQuadrilateralEnabled
                        )
                        QuickShapeOption(
                            title = R.string.quick_shape_curve_setting,
                            hint = R.string.quick_shape_curve_hint,
                            enabled = vm.quickShapeCurveEnabled,
                            onChanged = vm::updateQuickShapeCurveEnabled
                        )
                        QuickShapeOption(
                            title = R.string.quick_shape_arc_setting,
                            hint = R.string.quick_shape_arc_setting_hint,
                            enabled = vm.quickShapeArcEnabled,
                            onChanged = vm::updateQuickShapeArcEnabled
                        )
                        QuickShapeOption(
                            title = R.string.quick_shape_relaxed,
                            hint = R.string.quick_shape_settings_relaxed_hint,
                            enabled = vm.quickShapeRelaxedEnabled,
                            onChanged = vm::updateQuickShapeRelaxedEnabled
                        )
                    }

                    // The second group uses the same container styling as the first.
                    SectionHeader(R.string.quick_shape_group_edit_handles)
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(morandi.border.copy(alpha = 0.12f))
                            .padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        QuickShapeOption(
                            title = R.string.quick_shape_angle_snap,
                            hint = R.string.quick_shape_angle_snap_hint,
                            enabled = vm.quickShapeAngleSnapEnabled,
                            onChanged = vm::updateQuickShapeAngleSnapEnabled
                        )
                        QuickShapeOption(
                            title = R.string.quick_shape_per_point_pressure,
                            hint = R.string.quick_shape_per_point_pressure_hint,
                            enabled = vm.quickShapePerPointPressureEnabled,
                            onChanged = vm::updateQuickShapePerPointPressureEnabled
                        )
                        QuickShapeOption(
                            title = R.string.quick_shape_box_handles,
                            hint = R.string.quick_shape_settings_box_handles_hint,
                            enabled = vm.quickShapeBoxHandlesEnabled,
                            onChanged = vm::updateQuickShapeBoxHandlesEnabled
                        )
                        // The contour option depends on box handles and is shown only while box
                        // handles are on. The 14dp start padding indents it under its parent
                        // option.
                        if (vm.quickShapeBoxHandlesEnabled) {
                            Box(modifier = Modifier.padding(start = 14.dp)) {
                                QuickShapeOption(
                                    title = R.string.quick_shape_contour_setting,
                                    hint = R.string.quick_shape_settings_contour_hint,
                                    enabled = vm.quickShapeContourEnabled,
                                    onChanged = vm::updateQuickShapeContourEnabled
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Calls the drawer with its default modifier, for callers that have only the view model to pass.
 */
@Composable
fun QuickShapeSettingRow(vm: PaintViewModel) {
    QuickShapeCollapsibleDrawer(vm)
}

/**
 * Group label in the accent color, at a smaller size than the option titles so it reads as a
 * heading rather than a setting.
 */
@Composable
private fun SectionHeader(@StringRes title: Int) {
    Text(
        text = stringResource(title),
        modifier = Modifier.padding(top = 2.dp, bottom = 2.dp),
        color = morandi.accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Stateless row: it shows whatever enabled it is given and passes each switch change to onChanged
 * without storing it.
 */
@Composable
private fun QuickShapeOption(
    @StringRes title: Int,
    @StringRes hint: Int,
    enabled: Boolean,
    onChanged: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the switch does not need, so long hints
        // wrap instead of pushing the switch off screen. The 8dp end padding keeps the text clear
        // of the switch.
        Column(
            modifier = Modifier.weight(1f).padding(end = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(title),
                color = morandi.text,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium
            )
            // The fixed 13sp line height keeps wrapped hint lines close together at the 10.5sp
            // text size.
            Text(
                text = stringResource(hint),
                color = morandi.subText,
                fontSize = 10.5.sp,
                lineHeight = 13.sp
            )
        }
        // The switch's checked state comes only from enabled. It shows the new value only when the
        // caller's state changes and this row is recomposed.
        ReSwitch(checked = enabled, onCheckedChange = onChanged)
    }
}
