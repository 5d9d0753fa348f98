/*
 * Because it takes Any?, it fits wherever an (Any?) -> Any? key or content-type function is
 * expected.
 */
package com.ralvalor.paint.ui.painting.quicklayer

/**
 * 列表项的默认值：对任何项都返回 null。
 */
object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
