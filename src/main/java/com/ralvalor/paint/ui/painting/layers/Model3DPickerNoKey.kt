package com.ralvalor.paint.ui.painting.layers

/** Default per-item lambda that yields null for every item. */
object Model3DPickerNoKey : (Any?) -> Nothing? { override fun invoke(i: Any?): Nothing? = null }
