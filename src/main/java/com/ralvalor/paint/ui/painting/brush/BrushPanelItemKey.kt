/*
 * Lets a lazy list's index-based key lambda reuse an item-level key function.
 */
package com.ralvalor.paint.ui.painting.brush

// 预设项 key：按列表位置取出对应项，再交给外部提供的 key 函数计算。
internal class BrushPanelItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
