/*
 * Draws the active quick shape's handles over the painting view and turns touches into either
 * shape edits or view pan and zoom. One pointer-input handler maps each touch from screen to
 * document space through a shared CanvasViewTransform, picks the nearest handle and feeds each
 * drag position to QuickShapeGeometry.drag, storing the result in the view model and requesting a
 * preview. Two pressed pointers other than the reshape pointer drive QuickShapeViewportGesture
 * instead, whose result leaves through onViewTransform. Input and drawing both refresh the
 * transform from the current view state before mapping.
 */
package com.ralvalor.paint.ui.painting.canvas

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.requestQuickShapePreview
import com.ralvalor.paint.model.CanvasViewTransform
import com.ralvalor.paint.model.Point2D
import com.ralvalor.paint.model.QuickShapeGeometry
import com.ralvalor.paint.model.QuickShapeViewportGesture
import com.ralvalor.paint.ui.painting.panels.QuickShapeTopBar
import com.ralvalor.paint.ui.theme.morandi

@Composable
fun QuickShapeEditor(
    vm: PaintViewModel,
    zoom: State<Float>,
    rotation: State<Float>,
    panX: State<Float>,
    panY: State<Float>,
    fitScale: Float,
    onViewTransform: (Float, Float, Float, Float) -> Unit = { _, _, _, _ -> },
    topPadding: Dp = 48.dp,
    modifier: Modifier = Modifier,
) {
    // Nothing is composed while no quick shape is active.
    val shape = vm.activeQuickShape ?: return
    // Pointer id reported by the top bar; while set, that pointer never counts as a viewport
    // pointer, and a gesture started then drags in confirmation mode.
    val reshapePointer = remember { mutableStateOf<PointerId?>(null) }
    // A single transform instance is mutated in place by updateTransform, so every user must
    // refresh it before mapping coordinates.
    val transform = remember { CanvasViewTransform() }
    val viewportGesture = remember { QuickShapeViewportGesture() }
    // Filled by onSizeChanged on the Canvas; it stays zero until the first layout.
    val viewport = remember { mutableStateOf(IntSize.Zero) }
    // Lets the long-lived handler and draw lambda read the latest fitScale without being rebuilt.
    val currentFitScale = rememberUpdatedState(fitScale)
    val density = LocalDensity.current.density
    // Used only for drawing; the input handler recomputes handles from the shape current at
    // gesture start.
    val handles = remember(
        shape,
        vm.quickShapeBoxHandlesEnabled,
    ) {
        QuickShapeGeometry.handles(shape, vm.quickShapeBoxHandlesEnabled)
    }
    // Reused output buffer for screenToDoc and docToScreen, x at index 0 and y at index 1; input
    // and drawing share it.
    val mapped = remember { FloatArray(2) }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        val handleInput = remember(
            transform,
            panX,
            panY,
            zoom,
            currentFitScale,
            rotation,
            vm,
            mapped,
            density,
            viewportGesture,
            onViewTransform,
        ) {
            PointerInputEventHandler {
                awaitEachGesture {
                    // requireUnconsumed = false starts the gesture even when another layer already
                    // consumed the down.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    // The view may have changed since the last draw, so the transform is refreshed
                    // before the down position is mapped.
                    updateTransform(
                        transform,
                        panX,
                        panY,
                        zoom,
                        rotation,
                        vm,
                        viewport,
                        currentFitScale,
                    )
                    val current = vm.activeQuickShape ?: return@awaitEachGesture
                    transform.screenToDoc(down.position.x, down.position.y, mapped)
                    val start = Point2D(mapped[0], mapped[1])
                    // Pick the nearest handle within the touch radius, or none (-1).
                    var activeHandle = -1
                    // The radius starts at 24 dp in pixels and shrinks to each closer hit, so the
                    // nearest handle wins: with density 2 the limit is 48 px, a handle at 30 px is
                    // taken, then one at 10 px replaces it.
                    var hit = density * 24f
                    QuickShapeGeometry.handles(current, vm.quickShapeBoxHandlesEnabled).forEachIndexed { i, handle ->
                        transform.docToScreen(handle.x, handle.y, mapped)
                        val distance = (Offset(mapped[0], mapped[1]) - down.position).getDistance()
                        if (distance < hit) {
                            hit = distance
                            activeHandle = i
                        }
                    }
                    // Snapshot at gesture start; if the reshape pointer is cleared mid-gesture,
                    // the rest of the gesture is ignored.
                    val confirmationWasActive = reshapePointer.value != null
                    // A gesture that begins while a commit is running makes no shape edits at all.
                    var ignoreCurrentGesture = vm.quickShapeCommitting
                    // Clears the previous gesture's two-finger baseline.
                    viewportGesture.reset()
                    var viewportChanged = false
                    while (true) {
                        val event = awaitPointerEvent()
                        // Two pressed pointers other than the reshape pointer pan and zoom the view.
                        var firstViewportPointer: PointerInputChange? = null
                        var secondViewportPointer: PointerInputChange? = null
                        event.changes.forEach { item ->
                            if (!item.pressed || item.id == reshapePointer.value) return@forEach
                            if (firstViewportPointer == null) {
                                firstViewportPointer = item
                            } else if (secondViewportPointer == null) {
                                secondViewportPointer = item
                            }
                        }
                        val firstPointer = firstViewportPointer
                        val secondPointer = secondViewportPointer
                        if (firstPointer != null && secondPointer != null) {
                            // Current zoom and pan are passed as the baseline along with the lock
                            // flag; only a true result forwards the new view and refreshes the
                            // transform.
                            if (viewportGesture.update(
                                    firstPointer.id,
                                    firstPointer.position.x,
                                    firstPointer.position.y,
                                    secondPointer.id,
                                    secondPointer.position.x,
                                    secondPointer.position.y,
                                    viewport.value.width,
                                    viewport.value.height,
                                    zoom.value,
                                    panX.value,
                                    panY.value,
                                    vm.isViewTransformLocked,
                                )
                            ) {
                                // Rotation is passed through unchanged; this gesture alters only
                                // zoom and pan.
                                onViewTransform(viewportGesture.zoom, rotation.value, viewportGesture.panX, viewportGesture.panY)
                                updateTransform(
                                    transform,
                                    panX,
                                    panY,
                                    zoom,
                                    rotation,
                                    vm,
                                    viewport,
                                    currentFitScale,
                                )
                            }
                            // Once two viewport pointers have been seen, shape edits stay off for
                            // the rest of the gesture, even after one finger lifts.
                            viewportChanged = true
                            ignoreCurrentGesture = true
                        } else {
                            // With fewer than two viewport pointers the gesture baseline is
                            // dropped, so a new pair starts fresh.
                            viewportGesture.reset()
                        }
                        if (!viewportChanged) {
                            val pressedPrimary = event.changes.count {
                                it.pressed && it.id != reshapePointer.value
                            }
                            // A second non-reshape finger, or releasing the reshape pointer during
                            // a confirmation gesture, stops further edits.
                            if (pressedPrimary > 1 || (confirmationWasActive && reshapePointer.value == null)) ignoreCurrentGesture = true
                            val change = event.changes.firstOrNull { it.id == down.id }
                            // previousPressed lets the lift event apply the final position. Each
                            // drag starts from the shape and start point captured at gesture
                            // start, so positions do not accumulate across events.
                            if (!ignoreCurrentGesture && !vm.quickShapeCommitting && change != null && (change.pressed || change.previousPressed)) {
                                transform.screenToDoc(change.position.x, change.position.y, mapped)
                                val dragged = QuickShapeGeometry.drag(
                                    current,
                                    activeHandle,
                                    start,
                                    Point2D(mapped[0], mapped[1]),
                                    vm.quickShapeAngleSnapEnabled,
                                    confirmationWasActive,
                                    vm.quickShapeBoxHandlesEnabled,
                                    vm.quickShapeCurvedContourEnabled,
                                )
                                vm.activeQuickShape = dragged
                                requestQuickShapePreview(vm, dragged)
                            }
                        }
                        // All changes are consumed so layers beneath do not react to them.
                        event.changes.forEach { it.consume() }
                        // The gesture lasts until every pointer in the event is up, the reshape
                        // pointer included.
                        if (event.changes.none { it.pressed }) break
                    }
                }
            }
        }

        // The transform is refreshed inside the draw lambda so handles follow the current zoom,
        // pan and rotation each time it runs.
        val drawHandles: DrawScope.() -> Unit = remember(
            transform,
            panX,
            panY,
            zoom,
            currentFitScale,
            rotation,
            vm,
            handles,
            mapped,
            density,
            shape,
        ) {
            {
                updateTransform(
                    transform,
                    panX,
                    panY,
                    zoom,
                    rotation,
                    vm,
                    viewport,
                    currentFitScale,
                )
                handles.forEachIndexed { index, handle ->
                    transform.docToScreen(handle.x, handle.y, mapped)
                    val center = Offset(mapped[0], mapped[1])
                    // Each handle is a translucent panel-colored disk of 7 dp radius with an
                    // accent ring 1.5 dp wide.
                    drawCircle(morandi.panel.copy(alpha = 0.75f), 7f * density, center)
                    drawCircle(
                        morandi.accent.copy(alpha = 0.85f),
                        7f * density,
                        center,
                        style = Stroke(width = 1.5f * density),
                    )
                    // Mark the rotation handle with a filled dot.
                    if (index == QuickShapeGeometry.rotationHandle(shape, vm.quickShapeBoxHandlesEnabled)) {
                        drawCircle(morandi.accent, 3f * density, center)
                    }
                }
            }
        }
        // A new handleInput instance restarts pointer input, since it is a key of pointerInput.
        Canvas(
            Modifier
                .fillMaxSize()
                .onSizeChanged { viewport.value = it }
                .pointerInput(vm, handleInput),
            onDraw = drawHandles,
        )

        // Tells the top bar whether a reshape pointer is set; the callback stores the pointer id
        // it reports.
        QuickShapeTopBar(
            vm,
            Modifier
                .align(Alignment.TopCenter)
                .padding(start = 12.dp, top = topPadding, end = 12.dp, bottom = 0.dp),
            reshapePointer.value != null,
        ) { reshapePointer.value = it }
    }
}

/**
 * Reads each State at call time and copies it, with the model's render and document sizes and flip
 * flags, into the transform.
 */
private fun updateTransform(
    transform: CanvasViewTransform,
    panX: State<Float>,
    panY: State<Float>,
    zoom: State<Float>,
    rotation: State<Float>,
    model: PaintViewModel,
    viewport: MutableState<IntSize>,
    fitScale: State<Float>,
) = transform.update(
    viewport.value.width,
    viewport.value.height,
    panX.value,
    panY.value,
    zoom.value,
    fitScale.value,
    rotation.value,
    model.renderW,
    model.renderH,
    model.docWidth,
    model.docHeight,
    model.viewFlipX,
    model.viewFlipY,
)
