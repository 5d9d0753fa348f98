/*
 * A Compose panel that edits a TransformState in place while a transform is active. A horizontally
 * scrolling toolbar switches transform mode, flips, rotates by quarter or half turns, toggles a
 * nudge pad and resets, cancels or commits. Every control writes directly into tfState's fields.
 * Mode switches rebuild quadCorners and meshPoints from the bounds, while flips and nudges shift
 * or mirror them, so the perspective and distort geometry keeps up with the tx, ty and scale
 * changes. Commit and cancel go straight to the caller's callbacks, and reset first restores
 * tfState from its own bounds, then calls onReset.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.ui.components.liquidHighlight
import com.ralvalor.paint.ui.components.liquidLean
import com.ralvalor.paint.ui.components.pressScale
import com.ralvalor.paint.ui.painting.canvas.TransformMode
import com.ralvalor.paint.ui.painting.canvas.TransformState
import com.ralvalor.paint.ui.theme.morandi
import dev.chrisbanes.haze.HazeState

/**
 * vm and hazeState are only passed on to ToolFloatPanel. The three callbacks default to no-ops, so
 * a caller that omits them still gets reset behaviour from tfState.reset.
 */
@Composable
fun TransformPanel(
    vm: PaintViewModel,
    tfState: TransformState,
    onReset: () -> Unit = {},
    onCommit: () -> Unit = {},
    onCancel: () -> Unit = {},
    hazeState: HazeState? = null,
) {
    // Local UI state only: remember keeps it across recompositions but it is lost when the panel
    // leaves composition, so the nudge pad starts hidden each time.
    var nudgeFly by remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The nudge pad is laid out as a cross: up on top, left and right in a row, down
        // underneath.
        AnimatedVisibility(visible = nudgeFly) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Screen y grows downward, so moving up decrements ty. Only the point list of the
                // active mode is shifted by the same 1 unit; STANDARD and FREE change ty alone.
                TransformIconButton(R.drawable.ic_chevron, stringResource(R.string.transform_move_up), rotation = 270f) {
                    tfState.ty -= 1f
                    if (tfState.mode == TransformMode.PERSPECTIVE) tfState.quadCorners = tfState.quadCorners.map { it.copy(y = it.y - 1f) }
                    else if (tfState.mode == TransformMode.DISTORT) tfState.meshPoints = tfState.meshPoints.map { it.copy(y = it.y - 1f) }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Mirrors the up button on the x axis: tx and, in PERSPECTIVE or DISTORT, that
                    // mode's points move 1 unit left.
                    TransformIconButton(R.drawable.ic_chevron, stringResource(R.string.transform_move_left), rotation = 180f) {
                        tfState.tx -= 1f
                        if (tfState.mode == TransformMode.PERSPECTIVE) tfState.quadCorners = tfState.quadCorners.map { it.copy(x = it.x - 1f) }
                        else if (tfState.mode == TransformMode.DISTORT) tfState.meshPoints = tfState.meshPoints.map { it.copy(x = it.x - 1f) }
                    }
                    // Same as the left button with +1 on x.
                    TransformIconButton(R.drawable.ic_chevron, stringResource(R.string.transform_move_right), rotation = 0f) {
                        tfState.tx += 1f
                        if (tfState.mode == TransformMode.PERSPECTIVE) tfState.quadCorners = tfState.quadCorners.map { it.copy(x = it.x + 1f) }
                        else if (tfState.mode == TransformMode.DISTORT) tfState.meshPoints = tfState.meshPoints.map { it.copy(x = it.x + 1f) }
                    }
                }
                // Same as the up button with +1 on y.
                TransformIconButton(R.drawable.ic_chevron, stringResource(R.string.transform_move_down), rotation = 90f) {
                    tfState.ty += 1f
                    if (tfState.mode == TransformMode.PERSPECTIVE) tfState.quadCorners = tfState.quadCorners.map { it.copy(y = it.y + 1f) }
                    else if (tfState.mode == TransformMode.DISTORT) tfState.meshPoints = tfState.meshPoints.map { it.copy(y = it.y + 1f) }
                }
            }
        }

        // The row scrolls horizontally so every button stays reachable when the panel is narrower
        // than its contents.
        ToolFloatPanel(Modifier, vm, hazeState) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The selected item follows tfState.mode, so the dropdown shows whatever mode the
                // state currently holds.
                ToolBubbleDropdown(
                    items = listOf(
                        ToolDropdownItemData(TransformMode.STANDARD, R.drawable.ic_tf_standard, stringResource(R.string.transform_mode_standard)),
                        ToolDropdownItemData(TransformMode.FREE, R.drawable.ic_tf_free, stringResource(R.string.transform_mode_free)),
                        ToolDropdownItemData(TransformMode.PERSPECTIVE, R.drawable.ic_tf_perspective, stringResource(R.string.transform_mode_perspective)),
                        ToolDropdownItemData(TransformMode.DISTORT, R.drawable.ic_tf_distort, stringResource(R.string.transform_mode_distort)),
                    ),
                    selected = tfState.mode,
                    onSelect = { newMode ->
                        if (tfState.mode != newMode) {
                            // Reselecting the current mode does nothing, so existing mesh or quad
                            // edits survive. Any real switch discards them and rebuilds both
                            // lists.
                            tfState.mode = newMode
                            val b = tfState.bounds
                            // Rebuild a 4x4 mesh grid and the quad corners from the current bounds
                            val cols = 4; val rows = 4
                            // The grid is filled in row-major order, index = r * cols + c. For
                            // bounds 0..300 on both axes, i = 6 gives r = 1, c = 2, ux = 2/3, uy =
                            // 1/3, so the point is (200, 100). Index 0 is the top-left corner and
                            // index 15 is the bottom-right.
                            val newMesh = ArrayList<Offset>(cols * rows)
                            for (i in 0 until cols * rows) {
                                val r = i / cols; val c = i % cols
                                val ux = c / (cols - 1f); val uy = r / (rows - 1f)
                                newMesh.add(Offset(b.left + (b.right - b.left) * ux, b.top + (b.bottom - b.top) * uy))
                            }
                            // Both fields get the same list instance. Later edits assign new lists
                            // built by map rather than mutating this one, so origMeshPoints keeps
                            // the undistorted grid.
                            tfState.meshPoints = newMesh; tfState.origMeshPoints = newMesh
                            // The corners are ordered clockwise from top-left. Like the mesh, they
                            // come from bounds alone, without adding tx or ty.
                            tfState.quadCorners = listOf(b.topLeft, b.topRight, b.bottomRight, b.bottomLeft)
                        }
                    },
                )

                // With selected = null no item is marked, so the fixed label and icon overrides
                // are shown instead.
                ToolBubbleDropdown(
                    items = listOf(
                        ToolDropdownItemData(0, R.drawable.ic_flip_h, stringResource(R.string.transform_flip_h)),
                        ToolDropdownItemData(1, R.drawable.ic_flip_v, stringResource(R.string.transform_flip_v)),
                    ),
                    selected = null,
                    onSelect = { idx ->
                        when (idx) {
                            0 -> {
                                // Negating scaleX mirrors the content horizontally. The points are
                                // mirrored about the translated centre c: with c.x = 150, a point
                                // at x = 100 moves to 200, and flipping twice restores it.
                                tfState.scaleX *= -1f
                                val c = tfState.bounds.center + Offset(tfState.tx, tfState.ty)
                                tfState.quadCorners = tfState.quadCorners.map { it.copy(x = c.x - (it.x - c.x)) }
                                tfState.meshPoints = tfState.meshPoints.map { it.copy(x = c.x - (it.x - c.x)) }
                            }
                            else -> {
                                // Vertical counterpart of the horizontal flip: scaleY is negated
                                // and the points are mirrored about c.y.
                                tfState.scaleY *= -1f
                                val c = tfState.bounds.center + Offset(tfState.tx, tfState.ty)
                                tfState.quadCorners = tfState.quadCorners.map { it.copy(y = c.y - (it.y - c.y)) }
                                tfState.meshPoints = tfState.meshPoints.map { it.copy(y = c.y - (it.y - c.y)) }
                            }
                        }
                    },
                    labelOverride = stringResource(R.string.transform_flip),
                    iconOverride = R.drawable.ic_flip_h,
                )

                // Adds the chosen delta and folds the result into -180..180. Kotlin's % keeps the
                // dividend's sign, so 170 + 90 = 260 becomes -100, and -170 - 90 = -260 becomes
                // 100. 180 + 180 gives 0, while exactly 180 or -180 is left as is. Only rotation
                // changes; the points are not touched.
                ToolBubbleDropdown(
                    items = listOf(
                        ToolDropdownItemData(0, R.drawable.ic_rotate_cw, stringResource(R.string.transform_rotate_cw)),
                        ToolDropdownItemData(1, R.drawable.ic_rotate_ccw, stringResource(R.string.transform_rotate_ccw)),
                        ToolDropdownItemData(2, R.drawable.ic_refresh, stringResource(R.string.transform_rotate_180)),
                    ),
                    selected = null,
                    onSelect = { idx ->
                        val delta = when(idx) { 0 -> 90f; 1 -> -90f; else -> 180f }
                        var newR = (tfState.rotation + delta) % 360f
                        if (newR > 180f) newR -= 360f
                        else if (newR < -180f) newR += 360f
                        tfState.rotation = newR
                    },
                    labelOverride = stringResource(R.string.transform_rotate),
                    iconOverride = R.drawable.ic_rotate_cw,
                )

                // Toggles the nudge pad above the toolbar. active reflects nudgeFly, so the button
                // shows whether the pad is open.
                ToolActionButton(
                    iconRes = R.drawable.ic_move,
                    label = stringResource(R.string.transform_nudge),
                    active = nudgeFly,
                    onClick = { nudgeFly = !nudgeFly },
                )

                // tfState is reset from its current bounds before onReset runs, so the callback
                // sees the already-reset state.
                ToolActionButton(
                    iconRes = R.drawable.ic_refresh,
                    label = stringResource(R.string.settings_shortcut_reset),
                    onClick = {
                        tfState.reset(tfState.bounds)
                        onReset()
                    }
                )

                // Cancel and Done hand their clicks straight to the caller; this panel does not
                // change tfState for either.
                ToolActionButton(
                    iconRes = R.drawable.ic_x,
                    label = stringResource(R.string.common_cancel),
                    danger = true,
                    onClick = onCancel,
                )
                ToolActionButton(
                    iconRes = R.drawable.ic_check,
                    label = stringResource(R.string.common_done),
                    primary = true,
                    onClick = onCommit,
                )
            }
        }
    }
}

/**
 * Round icon button used by the nudge pad, with press, lean and highlight effects.
 */
@Composable
private fun TransformIconButton(iconRes: Int, label: String, size: Dp = 34.dp, rotation: Float = 0f, onClick: () -> Unit) {
    // One interaction source drives pressScale, liquidLean, liquidHighlight and clickable, so all
    // effects react to the same press. indication = null suppresses the default ripple.
    val interaction = remember { MutableInteractionSource() }
    // clip comes before background and liquidHighlight, so both are confined to the circle.
    Box(
        Modifier
            .size(size)
            .pressScale(interaction, 0.86f)
            .liquidLean(interaction, 3.dp)
            .clip(CircleShape)
            .background(morandi.panelHi)
            .liquidHighlight(interaction, Color.White, 20.dp)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A single chevron drawable serves all four directions through rotation: right uses 0°,
        // down 90°, left 180° and up 270°. The label doubles as the icon's content description.
        Icon(painterResource(iconRes), label, Modifier.size(18.dp).rotate(rotation), tint = Color.White)
    }
}
