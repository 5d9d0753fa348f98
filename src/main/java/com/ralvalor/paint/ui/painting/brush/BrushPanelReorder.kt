/*
 * Provides drag-to-reorder for the brush panel: a pointer modifier that tells a tap, a still
 * long-press and a long-press followed by movement apart; three floating overlays drawn at a given
 * offset while something is dragged; and three checks that hand the dragged item the slot its
 * centre overlaps. The checks read a caller-owned dragged name and floating top-left offset, and
 * compare them with lazy-layout item offsets. Those floating offsets must therefore be measured in
 * the same viewport coordinates as the layout info. Each successful check asks the view model to
 * reorder and gives one haptic tick, so it may run repeatedly during one drag.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.reorderBrushCategory
import com.ralvalor.paint.core.reorderBrushPreset
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.roundToInt

/**
 * Drag-to-reorder gesture for brush panel lists / grids.
 *
 * It stays *delayed*: a short tap becomes [onTap], a long-press that never moves becomes
 * [onLongPressOnly], and only after a long-press THEN a move does the session start
 * ([onDragStart] / [onDrag] / [onDragEnd] / [onDragCancel]).
 * The callbacks are read through updated state, so the detector is only restarted when [key] changes.
 */
fun Modifier.reorderDragGesture(
    key: Any?,
    enabled: Boolean = true,
    onTap: () -> Unit,
    onLongPressOnly: () -> Unit,
    onDragStart: (Offset) -> Unit,
    onDrag: (PointerInputChange, Offset) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit,
): Modifier = composed {
    // When disabled, the modifier is returned unchanged and no pointer handler is installed at
    // all.
    if (!enabled) return@composed this
    // The pointerInput coroutine lives until key changes, so it reads these updated-state holders
    // to call the latest lambdas after recomposition without restarting mid-gesture.
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnLongPressOnly by rememberUpdatedState(onLongPressOnly)
    val currentOnDragStart by rememberUpdatedState(onDragStart)
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnDragEnd by rememberUpdatedState(onDragEnd)
    val currentOnDragCancel by rememberUpdatedState(onDragCancel)
    this.pointerInput(key) {
        awaitEachGesture {
            // requireUnconsumed = false lets a down that a child has already consumed still start
            // detection here.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Returns the change once the long-press timeout passes, or null if the pointer lifts,
            // moves past touch slop, or is consumed first.
            val longPress = awaitLongPressOrCancellation(down.id)
            if (longPress == null) {
                // Lifted before the long-press timeout without moving away: a plain tap.
                if (currentEvent.changes.any { it.id == down.id && it.changedToUp() }) currentOnTap()
                return@awaitEachGesture
            }
            // dragging becomes true on the first movement after the long press; cancelled marks
            // that the tracked pointer disappeared from an event.
            var dragging = false
            var cancelled = false
            while (true) {
                // Only the pointer that completed the long press is followed; any other fingers
                // are ignored.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == longPress.id }
                if (change == null) {
                    cancelled = true
                    break
                }
                // The Ignore-Consumed variant lets a release that another handler consumed still
                // end the session normally rather than loop.
                if (change.changedToUpIgnoreConsumed()) break
                val delta = change.positionChange()
                // No slop is applied after the long press, so even a 1 px move starts the drag,
                // with onDragStart getting the current local position.
                if (!dragging && delta != Offset.Zero) {
                    dragging = true
                    currentOnDragStart(change.position)
                }
                if (dragging) {
                    // Consuming every drag move marks it as taken for other pointer handlers, such
                    // as an enclosing scrollable list.
                    change.consume()
                    currentOnDrag(change, delta)
                }
            }
            when {
                // Outcomes: moved then pointer lost gives cancel; never moved gives
                // long-press-only whether released or lost; moved then released gives drag end.
                dragging && cancelled -> currentOnDragCancel()
                !dragging -> currentOnLongPressOnly()
                else -> currentOnDragEnd()
            }
        }
    }
}

/** Floating category row that follows the finger while it is dragged. */
@Composable
internal fun CategoryDragOverlay(category: String, offsetY: Float, modifier: Modifier = Modifier) {
    // Density is captured here because the graphicsLayer block needs the shadow elevation in
    // pixels.
    val density = LocalDensity.current
    val display = brushCategoryDisplayName(category)
    // offsetY is in pixels and rounded to whole pixels; x stays 0, so the row spans the full
    // width.
    Box(
        modifier.offset { IntOffset(0, offsetY.roundToInt()) }
            .fillMaxWidth().padding(horizontal = 5.dp, vertical = 2.dp)
            .height(38.dp)
            .graphicsLayer {
                // Scaling in graphicsLayer enlarges only the drawing, not the measured 38 dp
                // height, so the row's layout slot is unchanged.
                scaleX = 1.05f
                scaleY = 1.05f
                shadowElevation = with(density) { 10.dp.toPx() }
            }
            .clip(RoundedCornerShape(8.dp))
            .background(morandi.panelHi)
            .border(1.5.dp, morandi.accent.copy(alpha = 0.85f), RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(Modifier.padding(start = 12.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(R.drawable.ic_menu), null, Modifier.size(14.dp), tint = morandi.accent)
            Spacer(Modifier.width(6.dp))
            // Long category names stay on one line and end in an ellipsis.
            Text(display, color = morandi.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
        }
    }
}

/** Free-floating card that follows the finger (one-column preset list). */
@Composable
internal fun PresetListDragOverlay(
    preset: BrushPresetInfo,
    offsetY: Float,
    isFav: Boolean,
    isModified: Boolean,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    Row(
        modifier.offset { IntOffset(0, offsetY.roundToInt()) }
            .fillMaxWidth().height(48.dp)
            .graphicsLayer {
                scaleX = 1.03f
                scaleY = 1.03f
                shadowElevation = with(density) { 12.dp.toPx() }
            }
            .clip(RoundedCornerShape(10.dp))
            .background(morandi.panelHi)
            .border(1.5.dp, morandi.accent.copy(alpha = 0.85f), RoundedCornerShape(10.dp))
            .padding(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(38.dp), contentAlignment = Alignment.Center) {
            // When no bitmap comes back, the plain panel-coloured box below fills the 38 dp slot
            // instead.
            val bmp = rememberPresetThumb(preset.name, preset.thumbBytes)
            if (bmp != null) {
                androidx.compose.foundation.Image(
                    bmp.asImageBitmap(), preset.name,
                    Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)),
                )
            } else {
                Box(Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)).background(morandi.panelHi))
            }
            // A 6 dp accent dot in the top-end corner marks a modified preset.
            if (isModified) Box(Modifier.align(Alignment.TopEnd).padding(2.dp).size(6.dp).clip(CircleShape).background(morandi.accent))
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Text(preset.name, color = morandi.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
        }
        // The star and its spacer appear only for favourites, so the name column gains that width
        // otherwise.
        if (isFav) {
            Icon(painterResource(R.drawable.ic_star), null, Modifier.size(14.dp), tint = Color(0xFFD4A373))
            Spacer(Modifier.width(6.dp))
        }
        // Trailing handle icon, drawn the same as on the category overlay.
        Icon(painterResource(R.drawable.ic_menu), null, Modifier.size(16.dp), tint = morandi.accent)
    }
}

/** Free-floating tile that follows the finger (grid). [offsetX]/[offsetY] position the tile,
 *  which is sized to [cardWidthDp] x [cardHeightDp]. */
@Composable
internal fun PresetGridDragOverlay(
    preset: BrushPresetInfo,
    offsetX: Float,
    offsetY: Float,
    cardWidthDp: Dp,
    cardHeightDp: Dp,
    isModified: Boolean,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    Column(
        modifier.offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) }
            .size(cardWidthDp, cardHeightDp)
            .graphicsLayer {
                scaleX = 1.08f
                scaleY = 1.08f
                shadowElevation = with(density) { 14.dp.toPx() }
            }
            .clip(RoundedCornerShape(8.dp))
            .background(morandi.panelHi)
            .border(1.5.dp, morandi.accent.copy(alpha = 0.85f), RoundedCornerShape(8.dp))
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // aspectRatio(1f) makes the thumbnail square at the full inner width; the name takes the
        // height left over in cardHeightDp.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(6.dp))
                .background(morandi.panel.copy(alpha = 0.5f)),
            contentAlignment = Alignment.Center,
        ) {
            val bmp = rememberPresetThumb(preset.name, preset.thumbBytes)
            if (bmp != null) {
                androidx.compose.foundation.Image(
                    bmp.asImageBitmap(), preset.name,
                    Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)),
                )
            }
            // The modified dot sits 4 dp in from the thumbnail's top-end corner.
            if (isModified) Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(6.dp).clip(CircleShape).background(morandi.accent))
        }
        Spacer(Modifier.height(3.dp))
        Text(preset.name, Modifier.padding(horizontal = 1.dp), color = morandi.text, fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
    }
}

/**
 * While a category is dragged: when the floating row's centre is over another group's row, the
 * dragged group takes that place. Pinned categories neither move nor give up their place.
 */
internal fun checkAndPerformCategoryReorder(
    categoryScrollState: LazyListState, categoryItemHeightPx: Float, pinnedCategories: List<String>,
    vm: PaintViewModel, categories: List<String>, haptic: HapticFeedback,
    draggingCategory: MutableState<String?>, categoryFloatingY: MutableFloatState,
) {
    // With no category being dragged, there is nothing to test.
    val dragged = draggingCategory.value ?: return
    // The hit point is the floating row's vertical centre, e.g. floating Y 100 px and item height
    // 40 px give centre 120.
    val centre = categoryFloatingY.floatValue + categoryItemHeightPx / 2f
    // Intervals are half-open, so with centre 120 a row at offset 110 size 40 covers [110,150) and
    // is hit. A centre on a shared edge belongs to the lower row. No row, or a key that is not a
    // String, means no reorder.
    val over = categoryScrollState.layoutInfo.visibleItemsInfo
        .firstOrNull { centre >= it.offset && centre < it.offset + it.size }?.key as? String ?: return
    // Pinned targets, the dragged category itself, and keys not listed in categories are all
    // refused as destinations.
    if (over == dragged || over in pinnedCategories || over !in categories) return
    vm.reorderBrushCategory(dragged, over)
    // One haptic tick per accepted swap; calls that bail out stay silent.
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

/** While a grid card is dragged: over another card's cell (by its centre), the dragged preset takes its place. */
internal fun checkAndPerformPresetGridReorder(
    presetGridScrollState: LazyGridState, vm: PaintViewModel, haptic: HapticFeedback,
    draggingPresetGridName: MutableState<String?>, presetGridCardWidthPx: MutableFloatState,
    presetGridCardHeightPx: MutableFloatState, presetGridFloatingX: MutableFloatState, presetGridFloatingY: MutableFloatState,
) {
    // With no grid card being dragged, there is nothing to test.
    val dragged = draggingPresetGridName.value ?: return
    // Hit point is the card centre, e.g. floating (50, 200) with a card of 80 x 100 px gives (90,
    // 250).
    val cx = presetGridFloatingX.floatValue + presetGridCardWidthPx.floatValue / 2f
    val cy = presetGridFloatingY.floatValue + presetGridCardHeightPx.floatValue / 2f
    // A cell matches only if the centre lies in both its half-open x and y ranges; gaps between
    // cells match nothing and return early.
    val over = presetGridScrollState.layoutInfo.visibleItemsInfo.firstOrNull {
        cx >= it.offset.x && cx < it.offset.x + it.size.width && cy >= it.offset.y && cy < it.offset.y + it.size.height
    }?.key as? String ?: return
    // Unlike categories, no pinned filter applies here; any other visible preset key is a valid
    // target.
    if (over == dragged) return
    // Grid and list share reorderBrushPreset, so both views act on the same preset order.
    vm.reorderBrushPreset(dragged, over)
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

/** While a list row is dragged: over another row (by its centre), the dragged preset takes its place. */
internal fun checkAndPerformPresetListReorder(
    presetScrollState: LazyListState, presetRowHeightPx: Float, vm: PaintViewModel, haptic: HapticFeedback,
    draggingPresetName: MutableState<String?>, presetListFloatingY: MutableFloatState,
) {
    // With no list row being dragged, there is nothing to test.
    val dragged = draggingPresetName.value ?: return
    // Same centre rule as categories, e.g. floating Y 60 with row height 48 gives centre 84.
    val centre = presetListFloatingY.floatValue + presetRowHeightPx / 2f
    val over = presetScrollState.layoutInfo.visibleItemsInfo
        .firstOrNull { centre >= it.offset && centre < it.offset + it.size }?.key as? String ?: return
    // Hovering over its own slot changes nothing.
    if (over == dragged) return
    vm.reorderBrushPreset(dragged, over)
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}
