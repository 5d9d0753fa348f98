package com.ralvalor.paint.ui.painting.canvas

/** What a clip change must do to the cached view bitmaps. */
enum class ClipChangeAction {
    /** Keep the caches and update them. */
    KEEP_UPDATE,

    /** Caches are stale: rebake. */
    REBAKE,
}
