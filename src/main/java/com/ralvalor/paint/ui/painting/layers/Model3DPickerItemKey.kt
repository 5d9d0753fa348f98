/*
 * Maps an index to items[i], then applies the key lambda to it.
 */
package com.ralvalor.paint.ui.painting.layers

class Model3DPickerItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
