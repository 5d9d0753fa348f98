/*
 * An index outside items makes the list lookup throw before key is ever called.
 */
package com.ralvalor.paint.ui.painting.quicklayer

/**
 * 按位置取出列表项并计算其 key。
 */
class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
