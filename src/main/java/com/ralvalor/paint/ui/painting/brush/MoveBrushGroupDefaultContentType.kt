/*
 * Content-type function that gives every group name the same null type.
 */
package com.ralvalor.paint.ui.painting.brush

object MoveBrushGroupDefaultContentType : (String) -> Any? {
    override fun invoke(item: String): Any? = null
}
