/*
 * Names the responses a canvas or coordinator can take toward the live stroke and a stashed or
 * previewed shape when a shape-hold fires. Each case is a stateless singleton, so callers can
 * match on it exhaustively with `when`.
 */
package com.ralvalor.paint.model

/**
 * What the canvas/coordinator should do with the live stroke when a shape-hold
 * happens.
 */
sealed class QuickShapeAction {
    data object ReplayOnly : QuickShapeAction()

    data object ReplayThenEnd : QuickShapeAction()

    data object EndOriginal : QuickShapeAction()

    data object RefuseAndKeepOriginal : QuickShapeAction()

    data object RestoreAndCommitStash : QuickShapeAction()

    data object EndPreview : QuickShapeAction()

    data object CancelPreviewReplay : QuickShapeAction()

    data object CancelPreviewCommitStash : QuickShapeAction()

    data object StashCancelOriginalReplay : QuickShapeAction()

    data object RevertRestoreReplay : QuickShapeAction()

    data object CommitRestore : QuickShapeAction()
}
