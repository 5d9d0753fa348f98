/*
 * A key function that ignores its item and always returns null.
 */
package com.ralvalor.paint.ui.painting

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? =
        null
}
