/*
 * Starts a drag on a category row. It gives long-press haptic feedback, finds the row's top in the
 * list viewport and seeds the grab offset, floating position and finger position that
 * CategoryDragMove then updates. Only after that does it mark the category as dragged.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class CategoryDragStart(
    private val haptic: HapticFeedback,
    private val categoryScrollState: LazyListState,
    private val categories: List<String>,
    private val cat: String,
    private val categoryItemHeightPx: Float,
    private val categoryDragYOffsetInItem: MutableFloatState,
    private val categoryFloatingY: MutableFloatState,
    private val categoryFingerYInViewport: MutableFloatState,
    private val draggingCategory: MutableState<String?>
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Finds the row among the visible items by comparing each item's lazy-list key with the
        // category name.
        val itemInfo = categoryScrollState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == cat }
        // Fall back to an estimated offset when the item is not currently visible
        val itemOffsetVal = if (itemInfo != null) {
            itemInfo.offset.toFloat()
        } else {
            // The estimate is index times row height and ignores scroll: index 3 with 60 px rows
            // gives 180, and an absent name gives index -1, so -60.
            categories.indexOf(cat) * categoryItemHeightPx
        }
        // The press offset is relative to the row, so it is the grab point inside it; row top plus
        // grab point gives the finger's viewport y.
        categoryDragYOffsetInItem.floatValue = offset.y
        categoryFloatingY.floatValue = itemOffsetVal
        categoryFingerYInViewport.floatValue = itemOffsetVal + offset.y
        draggingCategory.value = cat
    }
}

internal fun categoryDragStart(
    haptic: HapticFeedback, categoryScrollState: LazyListState, categories: List<String>, cat: String,
    categoryItemHeightPx: Float, categoryDragYOffsetInItem: MutableFloatState, categoryFloatingY: MutableFloatState,
    categoryFingerYInViewport: MutableFloatState, draggingCategory: MutableState<String?>,
) = CategoryDragStart(
    haptic, categoryScrollState, categories, cat, categoryItemHeightPx, categoryDragYOffsetInItem, categoryFloatingY,
    categoryFingerYInViewport, draggingCategory,
)
