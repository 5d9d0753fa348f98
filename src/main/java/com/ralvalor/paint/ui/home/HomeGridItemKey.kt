/*
 * Turns a grid index into a key by passing the index and items[index] to key.
 */
package com.ralvalor.paint.ui.home

import com.ralvalor.paint.model.Project

class HomeGridItemKey(
    private val key: (Int, Project) -> Any,
    private val items: List<Project>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
