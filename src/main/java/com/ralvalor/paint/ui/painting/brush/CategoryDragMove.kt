/*
 * Handles each move while a category row is dragged. It adds the finger's vertical delta to the
 * viewport position that CategoryDragStart seeded, then places the floating row under the finger,
 * clamped to the viewport. Next it sets an auto-scroll speed from how deep the row reaches into
 * the top or bottom edge zone, and asks checkAndPerformCategoryReorder whether the category should
 * move. The end, cancel and long-press handlers set the shared speed back to zero.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputChange
import com.ralvalor.paint.core.PaintViewModel

internal class CategoryDragMove(
    private val categoryItemHeightPx: Float,
    private val autoScrollThreshold: Float,
    private val maxScrollSpeed: Float,
    private val categoryFingerYInViewport: MutableFloatState,
    private val categoryViewportHeightPx: MutableFloatState,
    private val categoryDragYOffsetInItem: MutableFloatState,
    private val categoryFloatingY: MutableFloatState,
    private val categoryAutoScrollSpeed: MutableFloatState,
    private val categoryScrollState: LazyListState,
    private val pinnedCategories: List<String>,
    private val vm: PaintViewModel,
    private val categories: List<String>,
    private val haptic: HapticFeedback,
    private val draggingCategory: MutableState<String?>
) : Function2<PointerInputChange, Offset, Unit> {
    override fun invoke(change: PointerInputChange, delta: Offset) {
        // Deltas are summed onto the position set at drag start, so the finger is tracked without
        // reading absolute pointer coordinates.
        categoryFingerYInViewport.floatValue = categoryFingerYInViewport.floatValue + delta.y

        val maxDragY = (categoryViewportHeightPx.floatValue - categoryItemHeightPx).coerceAtLeast(0f)
        // Subtracting the grab offset keeps the finger at the same point inside the row. Example:
        // viewport 500, row 60, finger 300, grab 20 gives 280; a finger at 10 gives -10, clamped
        // to 0.
        val clampedY = (categoryFingerYInViewport.floatValue - categoryDragYOffsetInItem.floatValue).coerceIn(0f, maxDragY)
        categoryFloatingY.floatValue = clampedY

        val distFromTop = autoScrollThreshold - categoryFloatingY.floatValue
        // distFromTop is positive once the row's top enters the top band, and distFromBot once its
        // bottom enters the bottom band; with no measured viewport height, downward scrolling
        // stays off.
        val distFromBot = if (categoryViewportHeightPx.floatValue > 0) {
            (categoryFloatingY.floatValue + categoryItemHeightPx) - (categoryViewportHeightPx.floatValue - autoScrollThreshold)
        } else {
            0f
        }

        // Auto-scroll speed scales with how far the dragged item reaches into the edge zone
        val speed = if (distFromTop > 0) {
            // The top zone wins when both apply. Example: threshold 80, max speed 20 and row top
            // at 20 give ratio 0.75 and speed -15, scrolling up.
            val ratio = (distFromTop / autoScrollThreshold).coerceIn(0f, 1f)
            -maxScrollSpeed * ratio
        } else if (distFromBot > 0) {
            val ratio = (distFromBot / autoScrollThreshold).coerceIn(0f, 1f)
            maxScrollSpeed * ratio
        } else {
            0f
        }
        categoryAutoScrollSpeed.floatValue = speed

        // The reorder check runs after the floating position is updated, so it sees the row where
        // it is drawn now.
        checkAndPerformCategoryReorder(
            categoryScrollState, categoryItemHeightPx, pinnedCategories, vm, categories, haptic, draggingCategory, categoryFloatingY
        )
    }
}

internal fun categoryDragMove(
    categoryItemHeightPx: Float, autoScrollThreshold: Float, maxScrollSpeed: Float,
    categoryFingerYInViewport: MutableFloatState, categoryViewportHeightPx: MutableFloatState,
    categoryDragYOffsetInItem: MutableFloatState, categoryFloatingY: MutableFloatState,
    categoryAutoScrollSpeed: MutableFloatState, categoryScrollState: LazyListState, pinnedCategories: List<String>,
    vm: PaintViewModel, categories: List<String>, haptic: HapticFeedback, draggingCategory: MutableState<String?>,
) = CategoryDragMove(
    categoryItemHeightPx, autoScrollThreshold, maxScrollSpeed, categoryFingerYInViewport, categoryViewportHeightPx,
    categoryDragYOffsetInItem, categoryFloatingY, categoryAutoScrollSpeed, categoryScrollState, pinnedCategories, vm,
    categories, haptic, draggingCategory,
)
