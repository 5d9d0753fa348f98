/*
 * Holds one run of inline text with an optional style type and an optional link URL.
 */
package com.ralvalor.paint.model

data class InlinePart(
    val type: InlineStyleType?,
    val text: String,
    val linkUrl: String? = null,
)
