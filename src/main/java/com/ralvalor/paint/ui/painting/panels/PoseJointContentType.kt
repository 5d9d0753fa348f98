/*
 * Maps an index to its item's content type by applying contentType to items[index].
 */
package com.ralvalor.paint.ui.painting.panels

import kotlin.jvm.functions.Function1

internal class PoseJointContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }

}
