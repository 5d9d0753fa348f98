/*
 * Maps an index to its item's key by applying key to items[index]; out-of-range indexes throw.
 */
package com.ralvalor.paint.ui.painting.panels

import kotlin.jvm.functions.Function1

internal class PoseJointKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }

}
