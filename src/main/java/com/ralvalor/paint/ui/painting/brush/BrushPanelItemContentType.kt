/*
 * Lets a lazy list's index-based contentType lambda reuse an item-level content-type function.
 */
package com.ralvalor.paint.ui.painting.brush

/** 预设项 content type：按列表位置取出对应项，再交给外部提供的 contentType 函数计算。 */
internal class BrushPanelItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
