package com.ralvalor.paint.ui.create

/**
 * Key function that returns null for every argument it receives.
 */
internal object PresetGridItemsNullKey : Function1<Any?, Any?> {
    override fun invoke(p: Any?): Any? = null
}
