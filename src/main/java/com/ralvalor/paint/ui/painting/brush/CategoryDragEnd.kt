/*
 * Callback for a finished category drag that clears the dragged category and stops edge
 * auto-scroll. No reorder happens here, because CategoryDragMove applies reorders as the finger
 * moves.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class CategoryDragEnd(private val draggingCategory: MutableState<String?>, private val categoryAutoScrollSpeed: MutableFloatState) : Function0<Unit> {
    override fun invoke() {
        draggingCategory.value = null
        categoryAutoScrollSpeed.floatValue = 0f
    }
}

internal fun categoryDragEnd(draggingCategory: MutableState<String?>, categoryAutoScrollSpeed: MutableFloatState) =
    CategoryDragEnd(draggingCategory, categoryAutoScrollSpeed)
