package com.ralvalor.paint.ui.painting.layers

/** 인덱스를 받아 items[index] 에 대한 key 를 돌려준다. */
class BlendModeItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * The key comes from the item string rather than its position; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
