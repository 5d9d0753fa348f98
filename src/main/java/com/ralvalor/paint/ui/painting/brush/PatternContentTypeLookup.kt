/*
 * Turns a per-item content-type function into an index lookup over the pattern list.
 */
package com.ralvalor.paint.ui.painting.brush

class PatternContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<PatternItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
