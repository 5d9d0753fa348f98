/*
 * Callback for a cancelled category drag: it clears the dragged category and zeroes the
 * auto-scroll speed, leaving the same state as a finished drag.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class CategoryDragCancel(private val draggingCategory: MutableState<String?>, private val categoryAutoScrollSpeed: MutableFloatState) : Function0<Unit> {
    override fun invoke() {
        draggingCategory.value = null
        // Zeroing the speed halts any edge auto-scroll that the last drag move started.
        categoryAutoScrollSpeed.floatValue = 0f
    }
}

internal fun categoryDragCancel(draggingCategory: MutableState<String?>, categoryAutoScrollSpeed: MutableFloatState) =
    CategoryDragCancel(draggingCategory, categoryAutoScrollSpeed)
