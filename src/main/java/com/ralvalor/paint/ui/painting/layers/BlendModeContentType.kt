package com.ralvalor.paint.ui.painting.layers

/** 인덱스를 받아 items[index] 에 대한 contentType 을 돌려준다. */
class BlendModeContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * The type comes from the item string itself; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
