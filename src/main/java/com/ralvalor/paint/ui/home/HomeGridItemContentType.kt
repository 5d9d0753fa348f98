package com.ralvalor.paint.ui.home

import com.ralvalor.paint.model.Project

/**
 * Every index yields null, so all items share one content type.
 */
class HomeGridItemContentType(
    private val items: List<Project>,
) : (Int) -> Any? {
    // No content type is used; the item is still read for the index check.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
