package com.ralvalor.paint.ui.painting.brush

/**
 * Default content type for the pattern picker grid: every item gets a null content type.
 */
object DefaultPatternKey : (Any?) -> Any? {
    /**
     * Returning null for every item puts all cells under one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
