package com.ralvalor.paint.ui.dialog

/**按下标取项，再用 key 函数求出该项的键*/
class ItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**key(items[index])*/
    override fun invoke(index: Int): Any = key(items[index])
}
