package com.ralvalor.paint.model

/**
 * The phases of a quick shape session.
 */
enum class QuickShapePhase {
    OriginalOpen,
    PreviewOpen,
    RestoreOpen,
    StashOnly
}
