/*
 * Renders one row of a brush-category list inside a lazy list item and wires its touch handling.
 * Rows whose name is in pinnedCategories get a plain click and long-click; every other row gets
 * reorderDragGesture, whose tap, long-press and drag callbacks are built by helper functions.
 * Those helpers all receive the same MutableState holders that the caller shares with every row,
 * so dragging, selection, batch mode, the context-menu target and auto-scroll speed are
 * coordinated through that state. Each row then reads the shared state back to choose its alpha,
 * background tint and text colour.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.ui.theme.morandi

/**
 * Reads items[itemIndex], so itemIndex must be a valid index into items or the lookup throws.
 */
@Composable
internal fun BrushCategoryItemContent(
    scope: LazyItemScope,
    itemIndex: Int,
    items: List<String>,
    pinnedCategories: List<String>,
    vm: PaintViewModel,
    haptic: HapticFeedback,
    categoryScrollState: LazyListState,
    categories: List<String>,
    categoryItemHeightPx: Float,
    autoScrollThreshold: Float,
    maxScrollSpeed: Float,
    draggingCategoryState: MutableState<String?>,
    selectedCategoryState: MutableState<String>,
    isBatchModeState: MutableState<Boolean>,
    selectedPresetsState: MutableState<Set<String>>,
    categoryAutoScrollSpeedState: MutableFloatState,
    categoryMenuTargetState: MutableState<String?>,
    categoryDragYOffsetInItemState: MutableFloatState,
    categoryFloatingYState: MutableFloatState,
    categoryFingerYInViewportState: MutableFloatState,
    categoryViewportHeightPxState: MutableFloatState,
) {
    val cat = items[itemIndex]
    // Compares by string value, so a row counts as dragged whenever its name equals the shared
    // dragging name; its graphics-layer alpha is chosen from this flag.
    val isDrag = draggingCategoryState.value == cat
    val isSelected = cat == selectedCategoryState.value
    // Only these two literal category names get an icon; any other name yields null and the row
    // shows text alone.
    val iconRes = when (cat) { "常用" -> R.drawable.ic_star; "最近" -> R.drawable.ic_clock; else -> null }
    // Pinned categories are not reorderable
    val gestureMod = if (cat in pinnedCategories) {
        // Each handler is wrapped in remember keyed on the values it captures, so the lambda is
        // rebuilt only when one of those keys changes rather than on every recomposition.
        Modifier.combinedClickable(
            onLongClick = remember(cat) { pinnedCategoryLongClick(cat, categoryMenuTargetState) },
            onClick = remember(cat, vm) { pinnedCategoryClick(cat, vm, selectedCategoryState, isBatchModeState, selectedPresetsState) }
        )
    } else {
        // onDragEnd and onDragCancel are remembered without keys: they are built once per item
        // composition and keep the state holders passed in at that time.
        Modifier
            .reorderDragGesture(
                cat,
                onTap = remember(cat, vm) { categoryTap(cat, vm, selectedCategoryState, isBatchModeState, selectedPresetsState) },
                onLongPressOnly = remember(cat) { categoryLongPress(cat, draggingCategoryState, categoryAutoScrollSpeedState, categoryMenuTargetState) },
                onDragStart = remember(haptic, categoryScrollState, cat, categories, categoryItemHeightPx) { categoryDragStart(haptic, categoryScrollState, categories, cat, categoryItemHeightPx, categoryDragYOffsetInItemState, categoryFloatingYState, categoryFingerYInViewportState, draggingCategoryState) },
                onDrag = remember(categoryItemHeightPx, autoScrollThreshold, maxScrollSpeed, categoryScrollState, pinnedCategories, vm, categories, haptic) { categoryDragMove(categoryItemHeightPx, autoScrollThreshold, maxScrollSpeed, categoryFingerYInViewportState, categoryViewportHeightPxState, categoryDragYOffsetInItemState, categoryFloatingYState, categoryAutoScrollSpeedState, categoryScrollState, pinnedCategories, vm, categories, haptic, draggingCategoryState) },
                onDragEnd = remember { categoryDragEnd(draggingCategoryState, categoryAutoScrollSpeedState) },
                onDragCancel = remember { categoryDragCancel(draggingCategoryState, categoryAutoScrollSpeedState) }
            )
    }
    // animateItem is only reachable through LazyItemScope, which is why the receiver scope is
    // passed in and applied here.
    with(scope) {
        // Placement changes animate over a 180 ms tween, so rows slide into new slots as the order
        // changes, and fades are disabled. Padding comes before height, so the row is 42dp tall
        // and the tinted tile inside it is 38dp. Clip is applied before background, so the 16%
        // accent tint for the selected row takes the rounded 8dp shape.
        Box(
            modifier = Modifier
                .animateItem(fadeInSpec = null, fadeOutSpec = null, placementSpec = tween(durationMillis = 180))
                .fillMaxWidth()
                .padding(horizontal = 5.dp, vertical = 2.dp)
                .height(38.dp)
                .graphicsLayer(remember(isDrag) { categoryDragAlpha(isDrag) })
                .clip(RoundedCornerShape(8.dp))
                .background(if (isSelected) morandi.accent.copy(alpha = 0.16f) else Color.Transparent)
                .then(gestureMod),
            contentAlignment = Alignment.CenterStart
        ) {
            // The 12dp start padding sets where the icon, or the text when there is no icon,
            // begins.
            Row(
                modifier = Modifier.padding(start = 12.dp, top = 0.dp, end = 6.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (iconRes != null) {
                    // The icon is decorative (no content description) and is tinted accent when
                    // selected and subText otherwise, matching the text colour.
                    Icon(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = if (isSelected) morandi.accent else morandi.subText
                    )
                    // The gap is added only alongside an icon, so rows without an icon start their
                    // text directly at the 12dp padding.
                    Spacer(modifier = Modifier.width(6.dp))
                }
                // The label is shown through brushCategoryDisplayName rather than the raw key, and
                // is kept to one line with an ellipsis so long names cannot grow the fixed-height
                // row.
                Text(
                    text = brushCategoryDisplayName(cat),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (isSelected) morandi.accent else morandi.subText,
                    fontSize = 13.sp
                )
            }
        }
    }
}
