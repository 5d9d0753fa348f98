package com.ralvalor.paint.ui.create

/**
 * Content type provider for preset grid items; every item has no content type.
 */
internal val NullContentType: (Any?) -> Nothing? = { null }
