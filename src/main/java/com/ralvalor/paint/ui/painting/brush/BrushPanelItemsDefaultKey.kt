/*
 * Fallback item lambda that yields null for any item it is given.
 */
package com.ralvalor.paint.ui.painting.brush

/**
 * items 的默认回调：对任意项都返回 null
 */
internal object BrushPanelItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
