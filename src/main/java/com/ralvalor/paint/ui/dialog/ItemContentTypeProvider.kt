package com.ralvalor.paint.ui.dialog

/**按下标取项，再用 contentType 函数求出该项的内容类型*/
class ItemContentTypeProvider(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**contentType(items[index])*/
    override fun invoke(index: Int): Any = contentType(items[index])
}
