/*
 * Renders a floating panel for adjusting the active quick shape before it is kept or dropped. The
 * panel reads vm.activeQuickShape and a capability set derived from the shape type and the
 * view-model toggles, and shows only the chip rows that the set allows. Each chip either replaces
 * vm.activeQuickShape with a modified copy and then calls updateQuickShapePreview, or calls a
 * view-model extension that edits the shape directly. A shared flag locks the chips while a commit
 * is running or the reshape chip is held. The hold chip reports the id of the pointer holding it,
 * then null on release, and disposing the bar also reports null.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.cancelQuickShape
import com.ralvalor.paint.core.commitQuickShape
import com.ralvalor.paint.core.rotateQuickShapeBy
import com.ralvalor.paint.core.scaleQuickShapeBy
import com.ralvalor.paint.core.snapQuickShapeToAngle
import com.ralvalor.paint.core.updateQuickShapeCurvedContourEnabled
import com.ralvalor.paint.core.updateQuickShapePreview
import com.ralvalor.paint.model.QuickShapeConversions
import com.ralvalor.paint.model.QuickShapeEditHint
import com.ralvalor.paint.model.QuickShapeGeometry
import com.ralvalor.paint.model.QuickShapeType
import com.ralvalor.paint.model.quickShapeEditCapabilities
import com.ralvalor.paint.ui.theme.glassBorder
import com.ralvalor.paint.ui.theme.morandi

/**
 * Emits nothing when there is no active shape. Otherwise it composes a header, optional chip rows
 * and a bottom row of actions, in that order. reshapeHeld comes from the caller and is fed back
 * through onReshapePointer, so the caller owns the held state.
 */
@Composable
fun QuickShapeTopBar(
    vm: PaintViewModel,
    modifier: Modifier = Modifier,
    reshapeHeld: Boolean = false,
    onReshapePointer: (PointerId?) -> Unit = {},
) {
    // Because of this early return, the DisposableEffect below leaves composition once the shape
    // becomes null, and its onDispose then runs.
    val shape = vm.activeQuickShape ?: return
    // Wrapping the callback keeps the dispose lambda and the hold chip calling the newest callback
    // without restarting the effect when the parent passes a new lambda.
    val latestOnReshapePointer = rememberUpdatedState(onReshapePointer)
    // The effect is keyed on vm, so it restarts only when the view-model changes. On dispose it
    // sends null so the caller does not go on treating a reshape pointer as held after the bar is
    // gone.
    DisposableEffect(vm) {
        onDispose { latestOnReshapePointer.value(null) }
    }
    // These flags decide which chip rows appear, and they also supply the hint enum used for the
    // header text.
    val capabilities = quickShapeEditCapabilities(
        type = shape.type,
        boxHandles = vm.quickShapeBoxHandlesEnabled,
        conversions = vm.quickShapeConversionsEnabled,
        contour = vm.quickShapeContourEnabled,
    )
    // Any type not listed here, including any added later, falls through to the triangle label.
    val name = stringResource(when (shape.type) {
        QuickShapeType.LINE -> R.string.quick_shape_line
        QuickShapeType.QUADRILATERAL -> R.string.quick_shape_quad
        QuickShapeType.RECTANGLE -> R.string.quick_shape_rectangle
        QuickShapeType.CIRCLE -> R.string.quick_shape_circle
        QuickShapeType.ELLIPSE -> R.string.quick_shape_ellipse
        QuickShapeType.CURVE -> R.string.quick_shape_curve
        QuickShapeType.ARC -> R.string.quick_shape_arc
        QuickShapeType.CONTOUR -> R.string.quick_shape_contour
        else -> R.string.quick_shape_triangle
    })
    // This when has no else branch, so it must cover every QuickShapeEditHint value for the call
    // to compile.
    val hint = stringResource(when (capabilities.hint) {
        QuickShapeEditHint.LINE -> R.string.quick_shape_hint_line
        QuickShapeEditHint.TRIANGLE -> R.string.quick_shape_hint_triangle
        QuickShapeEditHint.QUAD -> R.string.quick_shape_hint_quad
        QuickShapeEditHint.BOX -> R.string.quick_shape_box_edit_hint
        QuickShapeEditHint.CIRCLE -> R.string.quick_shape_hint_circle
        QuickShapeEditHint.ELLIPSE -> R.string.quick_shape_hint_ellipse
        QuickShapeEditHint.CURVE -> R.string.quick_shape_curve_edit_hint
        QuickShapeEditHint.ARC -> R.string.quick_shape_arc_edit_hint
        QuickShapeEditHint.CONTOUR -> R.string.quick_shape_hint_contour
        QuickShapeEditHint.GENERIC -> R.string.quick_shape_hint_generic
    })
    // Chips are locked while the shape is committing or the reshape chip is held.
    val actionsEnabled = !vm.quickShapeCommitting && !reshapeHeld

    // The 320dp width cap makes a long hint ellipsize rather than widen the panel.
    Column(
        modifier = modifier
            .widthIn(max = 320.dp)
            .shadow(16.dp, RoundedCornerShape(14.dp))
            .background(morandi.panel.copy(alpha = 0.75f), RoundedCornerShape(14.dp))
            .glassBorder(RoundedCornerShape(14.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.quick_shape_bar_title, name),
                color = morandi.text,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // weight(1f, fill = false) lets the hint use the space left after the title without
            // stretching. With maxLines 1 and an ellipsis, the header stays on a single line.
            Text(
                text = hint,
                color = morandi.subText,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false).padding(start = 8.dp),
            )
        }

        // The square chip is offered separately only when the conversion chips are hidden. The
        // conversion list already contains a SQUARE target, so this avoids showing two square
        // chips.
        val showSquare = shape.type == QuickShapeType.RECTANGLE && !capabilities.showConversions
        // The spacer and row are emitted only when at least one group below will draw a chip, so
        // no empty gap appears.
        if (capabilities.showConversions || capabilities.showCircleEllipse || showSquare) {
            Spacer(Modifier.height(6.dp))
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                if (capabilities.showConversions) {
                    // One chip is drawn per Target entry, in declaration order. The inner when
                    // lists all three entries, so it is exhaustive.
                    QuickShapeConversions.Target.entries.forEach { target ->
                        val label = stringResource(when (target) {
                            QuickShapeConversions.Target.PARALLELOGRAM -> R.string.quick_shape_to_parallelogram
                            QuickShapeConversions.Target.RECTANGLE -> R.string.quick_shape_to_rectangle
                            QuickShapeConversions.Target.SQUARE -> R.string.quick_shape_to_square
                        })
                        // Tapping swaps in the converted shape, built from the shape captured in
                        // this composition, and then refreshes the preview.
                        QuickShapeChip(
                            label = label,
                            enabled = actionsEnabled,
                            onClick = {
                                vm.activeQuickShape = QuickShapeConversions.convert(shape, target)
                                vm.updateQuickShapePreview()
                            },
                        )
                    }
                }

                if (capabilities.showCircleEllipse) {
                    // The shape's current type picks the direction. A circle becomes an ellipse,
                    // and any other type shown here becomes a circle.
                    val isCircle = shape.type == QuickShapeType.CIRCLE
                    val label = stringResource(if (isCircle) R.string.quick_shape_to_ellipse else R.string.quick_shape_to_circle)
                    QuickShapeChip(
                        label = label,
                        enabled = actionsEnabled,
                        onClick = {
                            val r = (shape.radiusX + shape.radiusY) / 2f
                            vm.activeQuickShape = if (isCircle) {
                                shape.copy(type = QuickShapeType.ELLIPSE)
                            } else {
                                // Converting to a circle averages the two radii. For example,
                                // radiusX 40 and radiusY 20 give r = 30 for both. Converting to an
                                // ellipse keeps the existing radii unchanged.
                                shape.copy(type = QuickShapeType.CIRCLE, radiusX = r, radiusY = r)
                            }
                            vm.updateQuickShapePreview()
                        },
                    )
                }

                if (showSquare) {
                    val label = stringResource(R.string.quick_shape_to_square)
                    // Squaring sets both radii to the larger one, so radii of 50 by 30 become 50
                    // by 50 and the shape never shrinks on either axis.
                    QuickShapeChip(
                        label = label,
                        enabled = actionsEnabled,
                        onClick = {
                            val side = maxOf(shape.radiusX, shape.radiusY)
                            vm.activeQuickShape = shape.copy(radiusX = side, radiusY = side)
                            vm.updateQuickShapePreview()
                        },
                    )
                }

            }
        }

        if (capabilities.showSnap) {
            Spacer(Modifier.height(5.dp))
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The three snap chips pass 0, 90 and 45 degrees to snapQuickShapeToAngle.
                QuickShapeChip(
                    label = stringResource(R.string.quick_shape_snap_horizontal),
                    enabled = actionsEnabled,
                    onClick = { vm.snapQuickShapeToAngle(0f) },
                )
                QuickShapeChip(
                    label = stringResource(R.string.quick_shape_snap_vertical),
                    enabled = actionsEnabled,
                    onClick = { vm.snapQuickShapeToAngle(90f) },
                )
                QuickShapeChip(
                    label = stringResource(R.string.quick_shape_snap_diagonal),
                    enabled = actionsEnabled,
                    onClick = { vm.snapQuickShapeToAngle(45f) },
                )
            }
        }

        if (capabilities.showRotate || capabilities.showScale) {
            Spacer(Modifier.height(5.dp))
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                if (capabilities.showRotate) {
                    // Each tap rotates by 15 degrees, with the negative value used for
                    // counter-clockwise.
                    QuickShapeChip(
                        label = stringResource(R.string.quick_shape_rotate_ccw),
                        enabled = actionsEnabled,
                        onClick = { vm.rotateQuickShapeBy(-15f) },
                    )
                    QuickShapeChip(
                        label = stringResource(R.string.quick_shape_rotate_cw),
                        enabled = actionsEnabled,
                        onClick = { vm.rotateQuickShapeBy(15f) },
                    )
                }
                if (capabilities.showScale) {
                    // The scale factors 0.8 and 1.25 are reciprocals, since 0.8 × 1.25 = 1. A
                    // scale down followed by a scale up therefore returns to the original size,
                    // apart from float rounding.
                    QuickShapeChip(
                        label = stringResource(R.string.quick_shape_scale_down),
                        enabled = actionsEnabled,
                        onClick = { vm.scaleQuickShapeBy(0.8f) },
                    )
                    QuickShapeChip(
                        label = stringResource(R.string.quick_shape_scale_up),
                        enabled = actionsEnabled,
                        onClick = { vm.scaleQuickShapeBy(1.25f) },
                    )
                }
            }
        }

        if (capabilities.showContourMode) {
            Spacer(Modifier.height(5.dp))
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The selected chip mirrors the mode stored on the current shape, so exactly one
                // of the two contour chips appears selected.
                val curved = shape.contourCurved
                // Each contour chip updates two things: the view-model's curved-contour setting
                // and the active shape, through setContourCurved. It then refreshes the preview.
                QuickShapeChip(
                    label = stringResource(R.string.quick_shape_contour_straight),
                    enabled = actionsEnabled,
                    selected = !curved,
                    onClick = {
                        vm.updateQuickShapeCurvedContourEnabled(false)
                        vm.activeQuickShape = QuickShapeGeometry.setContourCurved(shape, false)
                        vm.updateQuickShapePreview()
                    },
                )
                QuickShapeChip(
                    label = stringResource(R.string.quick_shape_contour_curved),
                    enabled = actionsEnabled,
                    selected = curved,
                    onClick = {
                        vm.updateQuickShapeCurvedContourEnabled(true)
                        vm.activeQuickShape = QuickShapeGeometry.setContourCurved(shape, true)
                        vm.updateQuickShapePreview()
                    },
                )
            }
        }

        Spacer(Modifier.height(6.dp))
        // With a hold chip, SpaceBetween pushes it to the start and the action buttons to the end.
        // Without one, the buttons stay right-aligned.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (capabilities.showHoldReshape) Arrangement.SpaceBetween else Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (capabilities.showHoldReshape) {
                // Unlike the other chips, this one is gated only on committing and not on
                // reshapeHeld. Otherwise it would disable itself while it was being held.
                QuickShapeHoldChip(
                    label = stringResource(R.string.quick_shape_hold_contour),
                    held = reshapeHeld,
                    enabled = !vm.quickShapeCommitting,
                    onPointer = latestOnReshapePointer.value,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Keep freehand calls cancelQuickShape and Done calls commitQuickShape. Both are
                // disabled while quickShapeCommitting is true.
                QuickShapeActionButton(
                    text = stringResource(R.string.quick_shape_keep_freehand),
                    primary = false,
                    enabled = !vm.quickShapeCommitting,
                    onClick = vm::cancelQuickShape,
                )
                QuickShapeActionButton(
                    text = stringResource(R.string.common_done),
                    primary = true,
                    enabled = !vm.quickShapeCommitting,
                    onClick = vm::commitQuickShape,
                )
            }
        }
    }
}

/**
 * A tap-only chip. When disabled, it dims to alpha 0.4 through graphicsLayer and its clickable
 * stops responding. When selected, it switches to accent colours and semibold text.
 */
@Composable
private fun QuickShapeChip(
    label: String,
    enabled: Boolean,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    val chipShape = RoundedCornerShape(8.dp)
    val bg = if (selected) morandi.accent else morandi.panelHi
    val fg = if (selected) morandi.onAccent else morandi.text
    // Modifier order matters here. The clip runs before background, so the fill is rounded. The
    // padding comes after clickable, so the touch area includes the horizontal padding.
    Box(
        Modifier
            .height(30.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.4f }
            .clip(chipShape)
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = fg,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

/**
 * Same layout as the chip but slightly taller. The primary flag, rather than a selection state,
 * picks the accent colours.
 */
@Composable
private fun QuickShapeActionButton(
    text: String,
    primary: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val buttonShape = RoundedCornerShape(8.dp)
    val bg = if (primary) morandi.accent else morandi.panelHi
    val fg = if (primary) morandi.onAccent else morandi.text
    Box(
        Modifier
            .height(32.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.4f }
            .clip(buttonShape)
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = fg,
            fontSize = 11.sp,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * A press-and-hold control. Instead of reporting a click, it reports the pressing pointer's id for
 * as long as that pointer stays down.
 */
@Composable
private fun QuickShapeHoldChip(
    label: String,
    held: Boolean,
    enabled: Boolean,
    onPointer: (PointerId?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val chipShape = RoundedCornerShape(8.dp)
    val bg = if (held) morandi.accent else morandi.panelHi
    val fg = if (held) morandi.onAccent else morandi.text
    // pointerInput is keyed on Unit, so its gesture loop is never restarted. These updated-state
    // holders let the running loop read the latest enabled flag and callback.
    val currentEnabled = rememberUpdatedState(enabled)
    val currentOnPointer = rememberUpdatedState(onPointer)
    Box(
        modifier
            .semantics(mergeDescendants = false) {
                // The chip has no clickable modifier to supply semantics, so the label is exposed
                // as the content description for accessibility services.
                contentDescription = label
            }
            .height(32.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.4f }
            .clip(chipShape)
            .background(bg)
            .pointerInput(Unit) {
                // Reports the holding pointer while pressed, then null on release.
                awaitEachGesture {
                    // With requireUnconsumed = false, the press is seen even if another handler
                    // has already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // When disabled, the gesture ends without consuming or reporting anything.
                    // awaitEachGesture then waits for all pointers to lift before listening again.
                    if (!currentEnabled.value) return@awaitEachGesture
                    down.consume()
                    // The caller receives the id of the pointer that started the hold, so it can
                    // follow that specific pointer.
                    currentOnPointer.value(down.id)
                    // All changes are consumed, including those from other fingers, until the
                    // original pointer is released or disappears from the event.
                    do {
                        val event = awaitPointerEvent()
                        event.changes.forEach { it.consume() }
                    } while (event.changes.any { it.id == down.id && it.pressed })
                    // Reached once the holding pointer is no longer pressed, and clears the held
                    // pointer for the caller.
                    currentOnPointer.value(null)
                }
            }
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = fg,
            fontSize = 11.sp,
            fontWeight = if (held) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
