package com.ralvalor.paint.ui.painting.layers

/** items(contentType = ...) 의 기본값: 모든 항목에 대해 null 을 돌려준다. */
object BlendModeNoKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every item shares the same null content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
