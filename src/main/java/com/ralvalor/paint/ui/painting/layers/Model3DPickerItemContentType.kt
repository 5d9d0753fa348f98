/*
 * Turns an item-based content-type lambda into an index-based one through items[i].
 */
package com.ralvalor.paint.ui.painting.layers

class Model3DPickerItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
