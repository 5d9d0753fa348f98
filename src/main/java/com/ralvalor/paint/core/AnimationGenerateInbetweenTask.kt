/*
 * Returns a deferred task whose empty body ignores every interpolation argument passed.
 */
package com.ralvalor.paint.core

internal fun animationGenerateInbetweenTask(
    from: Int, to: Int, count: Int, index: Int, t: Float
): () -> Unit = {
}
