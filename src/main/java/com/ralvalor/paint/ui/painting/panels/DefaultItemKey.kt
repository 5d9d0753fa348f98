package com.ralvalor.paint.ui.painting.panels

/** 列表 items 的默认 contentType：恒返回 null。 */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument. Every item reports the same null content type.
     */
    override fun invoke(index: Any?): Any? = null
}
