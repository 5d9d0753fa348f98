/*
 * Key function that returns null for every argument it receives.
 */
package com.ralvalor.paint.ui.create

internal object PresetPanelItemsNullKey : Function1<Any?, Any?> {
    override fun invoke(p: Any?): Any? = null
}
