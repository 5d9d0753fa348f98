package com.ralvalor.paint.ui.painting.quickbrush

// LazyList 条目的默认 lambda：任何条目都返回 null，作为单例共享。
private val QuickBrushNoKey: (Any?) -> Any? = { null }
