package com.ralvalor.paint.model

/**
 * Internal, so these phases are visible only within this module.
 */
internal enum class QuickShapePhase {
    OriginalOpen,
    PreviewOpen,
    RestoreOpen,
    StashOnly
}
