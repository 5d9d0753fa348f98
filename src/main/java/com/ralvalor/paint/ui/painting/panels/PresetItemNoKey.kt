/*
 * Key function that returns null for every item it receives.
 */
package com.ralvalor.paint.ui.painting.panels

internal object PresetItemNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
