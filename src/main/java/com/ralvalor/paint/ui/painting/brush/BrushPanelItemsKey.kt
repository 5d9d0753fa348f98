/*
 * Index-to-item adapter for key lambdas over a list of items of any type.
 */
package com.ralvalor.paint.ui.painting.brush

/** LazyGrid items key：按索引取项后交给 key */
internal class BrushPanelItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
