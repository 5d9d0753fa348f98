/*
 * Turns a grid index into a span by looking up items[index] and handing the scope, index and
 * project to span; an out-of-range index throws from the list lookup.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.ralvalor.paint.model.Project

class HomeGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Project) -> GridItemSpan,
    private val items: List<Project>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
