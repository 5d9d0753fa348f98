/*
 * A content-type function that yields null for any item; INSTANCE lets callers share one object.
 */
package com.ralvalor.paint.ui.painting.panels

import kotlin.jvm.functions.Function1

internal class PoseJointContentTypeNone : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? {
        return null
    }

    companion object {
        val INSTANCE = PoseJointContentTypeNone()
    }
}
