/*
 * A key function that returns null for any argument, so it yields no key.
 */
package com.ralvalor.paint.ui.home

private object ItemsNoKey: (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
