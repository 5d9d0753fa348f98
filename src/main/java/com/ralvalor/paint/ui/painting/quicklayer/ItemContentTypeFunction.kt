/*
 * Turns a per-item content-type function into a per-index one; an index outside items throws in
 * the list lookup.
 */
package com.ralvalor.paint.ui.painting.quicklayer

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
