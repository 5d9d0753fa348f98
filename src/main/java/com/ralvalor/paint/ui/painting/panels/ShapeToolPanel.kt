/*
 * Renders the shape tool's floating panel from vm.shapeState and writes the user's choices
 * straight back into that state object. Fill mode, keep-aspect and stroke width changes are also
 * forwarded to core helpers together with the view model. Type, fill mode and stroke width are
 * read once per composition, and derived flags decide which dropdowns, chips and sliders appear.
 * Changing type while a shape is active converts between the two-endpoint form (p1/p2) and the
 * node list so the in-progress geometry carries over. Confirm and cancel hand the active shape to
 * commitActiveShape or cancelActiveShape.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.cancelActiveShape
import com.ralvalor.paint.core.commitActiveShape
import com.ralvalor.paint.core.undoShapeNode
import com.ralvalor.paint.core.updateShapeFillMode
import com.ralvalor.paint.core.updateShapeKeepAspect
import com.ralvalor.paint.core.updateShapeStrokeWidth
import com.ralvalor.paint.model.Point2D
import com.ralvalor.paint.model.ShapeFillMode
import com.ralvalor.paint.model.ShapeNode
import com.ralvalor.paint.model.ShapeType
import com.ralvalor.paint.ui.theme.morandi
import dev.chrisbanes.haze.HazeState
import kotlin.math.roundToInt

/** Options for the shape type selector (icon + localized label per type). */
@Composable
private fun getShapeTypeOptions() = listOf(
    ToolDropdownItemData(ShapeType.LINE, R.drawable.ic_minus, stringResource(R.string.shape_type_line)),
    ToolDropdownItemData(ShapeType.RECT, R.drawable.ic_rect, stringResource(R.string.shape_type_rect)),
    ToolDropdownItemData(ShapeType.ROUNDED_RECT, R.drawable.ic_rect, stringResource(R.string.shape_type_round_rect)),
    ToolDropdownItemData(ShapeType.ELLIPSE, R.drawable.ic_ellipse, stringResource(R.string.shape_type_ellipse)),
    ToolDropdownItemData(ShapeType.REGULAR_POLYGON, R.drawable.ic_triangle, stringResource(R.string.shape_type_regular_poly)),
    ToolDropdownItemData(ShapeType.STAR, R.drawable.ic_star, stringResource(R.string.shape_type_star)),
    ToolDropdownItemData(ShapeType.POLYLINE, R.drawable.ic_line, stringResource(R.string.shape_type_polyline)),
    ToolDropdownItemData(ShapeType.POLYGON, R.drawable.ic_polyline, stringResource(R.string.shape_type_polygon)),
    ToolDropdownItemData(ShapeType.BEZIER, R.drawable.ic_copy, stringResource(R.string.shape_type_bezier)),
)

/**
 * Only STROKE and FILL are offered here; the fill dropdown below shows any other current mode as
 * STROKE.
 */
@Composable
private fun getShapeFillOptions() = listOf(
    ToolDropdownItemData(ShapeFillMode.STROKE, R.drawable.ic_shape_stroke, stringResource(R.string.shape_style_stroke)),
    ToolDropdownItemData(ShapeFillMode.FILL, R.drawable.ic_shape_fill, stringResource(R.string.shape_style_fill))
)

/**
 * Shape tool float panel.
 * Unified layout: primary row (type + fill-mode + per-type contextual chips + confirm/cancel)
 * with a `ic_sliders`-toggleable properties box (stroke width + parameter sliders) expanding below.
 */
@Composable
fun ShapeToolPanel(vm: PaintViewModel, hazeState: HazeState? = null) {
    // Callbacks below mutate this shared state object directly and read fields such as shape.type
    // fresh, while type, fillMode and strokeWidth are values captured for this composition's
    // layout decisions.
    val shape = vm.shapeState
    val type = shape.type
    val fillMode = shape.fillMode
    val strokeWidth = shape.strokeWidth
    // Expansion of the properties box is local UI state kept by remember, not stored in the view
    // model, so it starts collapsed whenever the panel re-enters composition.
    var propsExpanded by remember { mutableStateOf(false) }
    // Scroll state for the primary chip row's horizontalScroll.
    val propsScroll = rememberScrollState()
    // Solid fill on a closed type (rect/ellipse/polygon/...) has no stroke, so the stroke width slider is hidden.
    val hasSliders = !(fillMode == ShapeFillMode.FILL && type != ShapeType.LINE && type != ShapeType.POLYLINE)
    // Parametric-shape numeric knobs (corner radius / polygon sides / star geometry) — stroke sliders are gated separately.
    val hasParams = type == ShapeType.ROUNDED_RECT || type == ShapeType.REGULAR_POLYGON || type == ShapeType.STAR
    // Gates both the sliders toggle and the properties box; for example RECT with FILL gives
    // hasSliders false and hasParams false, so no toggle is shown.
    val hasProps = hasSliders || hasParams
    
    // Both option lists call stringResource, so they must be built inside composition and are
    // rebuilt on each recomposition.
    val typeOptions = getShapeTypeOptions()
    val fillOptions = getShapeFillOptions()

    ToolFloatPanel(
        Modifier,
        vm,
        hazeState
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Primary chip row: type · fill-mode · per-type contextual chips · confirm/cancel. horizontalScroll so it never overflows.
            Row(
                modifier = Modifier.horizontalScroll(propsScroll),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 1. Shape Type Selector
                ToolBubbleDropdown(
                    items = typeOptions,
                    selected = type,
                    onSelect = { 
                        val prevType = shape.type
                        shape.type = it
                        // Polygon implies a closed contour.
                        if (it == ShapeType.POLYGON) shape.closed = true
                        // Convert between endpoint and node representations when crossing the
                        // line<->node-mode boundary mid-drawing.
                        if (shape.active) {
                            // POLYLINE, POLYGON and BEZIER keep their geometry in shape.nodes;
                            // every other type uses the p1/p2 endpoints.
                            val wasNodes = prevType == ShapeType.POLYLINE || prevType == ShapeType.POLYGON || prevType == ShapeType.BEZIER
                            val isNodes = it == ShapeType.POLYLINE || it == ShapeType.POLYGON || it == ShapeType.BEZIER
                            when {
                                // Endpoint to node type: the node list is replaced by exactly two
                                // nodes at p1 and p2, and index 1 selects the node at p2.
                                !wasNodes && isNodes -> {
                                    shape.nodes.clear()
                                    shape.nodes.add(ShapeNode(Point2D(shape.p1.x, shape.p1.y)))
                                    shape.nodes.add(ShapeNode(Point2D(shape.p2.x, shape.p2.y)))
                                    shape.selectedNodeIndex = 1
                                }
                                // Node to endpoint type: the first node becomes p1 and the last
                                // becomes p2. An empty node list skips conversion and leaves p1/p2
                                // as they were, and switches within the same family change no
                                // geometry.
                                wasNodes && !isNodes && shape.nodes.isNotEmpty() -> {
                                    val first = shape.nodes.first().pos
                                    val last = shape.nodes.last().pos
                                    shape.p1 = Offset(first.x, first.y)
                                    // With a single node, p2 collapses onto p1, giving a zero-size
                                    // shape.
                                    shape.p2 = if (shape.nodes.size >= 2) Offset(last.x, last.y) else shape.p1
                                }
                            }
                        }
                    }
                )
                
                // 2. Fill Mode Selector (Only for closed shapes)
                if (type != ShapeType.LINE && type != ShapeType.POLYLINE) {
                    // Shown for every type except LINE and POLYLINE, the same exclusion hasSliders
                    // uses.
                    ToolBubbleDropdown(
                        items = fillOptions,
                        selected = if (fillMode == ShapeFillMode.FILL) ShapeFillMode.FILL else ShapeFillMode.STROKE,
                        onSelect = { selected -> 
                            shape.fillMode = selected; 
                            updateShapeFillMode(vm, selected.id) 
                        }
                    )
                }
                
                // 3. Type Specific Property Toggles / Actions
                when (type) {
                    // The chip flips keepAspect locally first, then passes the new value to
                    // updateShapeKeepAspect.
                    ShapeType.RECT, ShapeType.ROUNDED_RECT -> {
                        ToolFloatChip(stringResource(R.string.shape_keep_aspect), shape.keepAspect, onClick = { 
                            shape.keepAspect = !shape.keepAspect
                            updateShapeKeepAspect(vm, shape.keepAspect) 
                        })
                    }
                    // Uses the same keepAspect flag as the rectangle chip under a perfect-circle
                    // label, so the setting carries over when switching between these types.
                    ShapeType.ELLIPSE -> {
                        ToolFloatChip(stringResource(R.string.shape_perfect_circle), shape.keepAspect, onClick = { 
                            shape.keepAspect = !shape.keepAspect
                            updateShapeKeepAspect(vm, shape.keepAspect) 
                        })
                    }
                    // These types have no contextual chips; the branch is still needed because the
                    // when covers every ShapeType.
                    ShapeType.LINE, ShapeType.REGULAR_POLYGON, ShapeType.STAR -> {}
                    ShapeType.POLYLINE, ShapeType.POLYGON, ShapeType.BEZIER -> {
                        // Undo is offered only once at least one node exists.
                        if (shape.nodes.isNotEmpty()) {
                            ToolFloatChip(stringResource(R.string.selection_undo_point), onClick = { undoShapeNode(vm) })
                        }
                        // POLYGON is forced closed when selected, so the close toggle appears only
                        // for POLYLINE and BEZIER.
                        if (type != ShapeType.POLYGON) {
                            // Closed is flipped only on the shape state, with no core helper call.
                            ToolFloatChip(stringResource(R.string.shape_close), shape.closed, onClick = { shape.closed = !shape.closed })
                        }
                        // Shows how many nodes the current path holds, e.g. a polyline after three
                        // taps shows 3.
                        Text(text = stringResource(R.string.shape_node_count, shape.nodes.size), color = morandi.subText, fontSize = 12.sp)
                    }
                }
                
                // 4. Properties Toggle + Confirm/Cancel
                if (hasProps) {
                    // The label switches between expand and collapse text to match propsExpanded.
                    ToolActionButton(
                        iconRes = R.drawable.ic_sliders,
                        label = stringResource(if (propsExpanded) R.string.selection_collapse else R.string.selection_props),
                        active = propsExpanded,
                        onClick = { propsExpanded = !propsExpanded }
                    )
                }
                // Confirm and cancel appear only while a shape is being drawn.
                if (shape.active) {
                    ToolActionButton(iconRes = R.drawable.ic_check, label = stringResource(R.string.confirm), primary = true, onClick = { commitActiveShape(vm) })
                    ToolActionButton(iconRes = R.drawable.ic_x, label = stringResource(R.string.cancel), danger = true, onClick = { cancelActiveShape(vm) })
                }
            }

            // Properties box — stroke width + per-shape parameter sliders. Expands/collapses when toggled.
            AnimatedVisibility(
                visible = propsExpanded && hasProps,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically()
            ) {
                // The box width is kept between 260dp and 340dp so the sliders keep a usable
                // length.
                Column(modifier = Modifier.widthIn(260.dp, 340.dp).padding(horizontal = 4.dp, vertical = 2.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    if (hasSliders) {
                        // Range is 1 to 100; the label rounds, so 12.6 shows as "13px", and each
                        // change updates both the shape state and the view model.
                        ToolFloatSlider(stringResource(R.string.shape_stroke_width), "${strokeWidth.roundToInt()}px", 1f..100f, strokeWidth, { shape.strokeWidth = it; updateShapeStrokeWidth(vm, it) }, labelWidth = 56.dp)
                    }
                    // Type-specific numeric knobs
                    if (hasParams) {
                        when (type) {
                            // Corner radius ranges from 0 to 120 and is written only to the shape
                            // state.
                            ShapeType.ROUNDED_RECT -> ToolFloatSlider(stringResource(R.string.shape_corner_radius), "${shape.cornerRadius.roundToInt()}px", 0f..120f, shape.cornerRadius, { shape.cornerRadius = it }, labelWidth = 56.dp)
                            // The slider reports a float that is rounded to an Int side count,
                            // e.g. 5.4 becomes 5, within 3 to 16.
                            ShapeType.REGULAR_POLYGON -> ToolFloatSlider(stringResource(R.string.shape_polygon_sides), "${shape.polygonSides}", 3f..16f, shape.polygonSides.toFloat(), { shape.polygonSides = it.roundToInt() }, labelWidth = 56.dp)
                            ShapeType.STAR -> {
                                // Star point count ranges from 3 to 12, rounded to an Int the same
                                // way as polygon sides.
                                ToolFloatSlider(stringResource(R.string.shape_star_points), "${shape.starPoints}", 3f..12f, shape.starPoints.toFloat(), { shape.starPoints = it.roundToInt() }, labelWidth = 56.dp)
                                // The inner ratio stays in 0.1 to 0.9 and is shown as a
                                // percentage, e.g. 0.38 displays as "38%".
                                ToolFloatSlider(stringResource(R.string.shape_star_inner_ratio), "${(shape.starInnerRatio * 100).roundToInt()}%", 0.1f..0.9f, shape.starInnerRatio, { shape.starInnerRatio = it }, labelWidth = 56.dp)
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
    }
}
