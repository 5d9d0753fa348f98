/*
 * Tracks one quick-shape gesture as a phase plus the generation of the last applied preview.
 * Gesture events (preview, commit, cancel, contextLost) only read this state and return the
 * QuickShapeAction the caller should perform. The exception is the first preview from
 * OriginalOpen, which also advances the phase. Outcome callbacks (replayFinished,
 * restoreSucceeded, restoreFailed, stashFailed) then move the phase. begin must run at the start
 * of every gesture, because it is the only place isStashBlocked is cleared. The fields are written
 * without locking, so each one is visible on its own but not as a consistent group.
 */
package com.ralvalor.paint.model

/**
 * 绘制中识别的生命周期状态机。
 *
 * 状态字段为 volatile，可在其他线程读取。
 */
class QuickShapeSession {
    /**
     * Resets all three fields, so state from an earlier gesture cannot leak into this one.
     */
    fun begin() {
        phase = QuickShapePhase.OriginalOpen
        appliedGeneration = 0
        isStashBlocked = false
    }

    fun preview(generation: Int): QuickShapeAction {
        // After stashFailed, every preview is refused until the next begin.
        if (isStashBlocked) return QuickShapeAction.RefuseAndKeepOriginal
        val action = when (phase) {
            QuickShapePhase.OriginalOpen -> QuickShapeAction.StashCancelOriginalReplay
            QuickShapePhase.PreviewOpen -> QuickShapeAction.CancelPreviewReplay
            QuickShapePhase.RestoreOpen -> QuickShapeAction.RevertRestoreReplay
            QuickShapePhase.StashOnly -> QuickShapeAction.ReplayOnly
        }
        // Only this case changes state here; the other phases keep their phase until a replay or
        // restore callback reports back.
        if (action == QuickShapeAction.StashCancelOriginalReplay) {
            // OriginalOpen：待 replayFinished；此处仅记意图，避免旧 generation 误判可绘
            phase = QuickShapePhase.PreviewOpen
            appliedGeneration = 0
        }
        return action
    }

    /**
     * @param latestGeneration 手势结束时的最新 generation。
     */
    fun commit(latestGeneration: Int): QuickShapeAction {
        if (isStashBlocked) return QuickShapeAction.EndOriginal
        return when (phase) {
            QuickShapePhase.OriginalOpen -> QuickShapeAction.ReplayThenEnd
            // A preview counts as current only if its generation equals the final one; for
            // example, applied 3 and latest 4 gives ReplayThenEnd.
            QuickShapePhase.PreviewOpen ->
                if (appliedGeneration == latestGeneration) QuickShapeAction.EndPreview
                else QuickShapeAction.ReplayThenEnd
            QuickShapePhase.RestoreOpen -> QuickShapeAction.ReplayThenEnd
            QuickShapePhase.StashOnly -> QuickShapeAction.ReplayThenEnd
        }
    }

    /**
     * Does not check isStashBlocked; stashFailed resets phase to OriginalOpen, so cancel then
     * yields EndOriginal.
     */
    fun cancel(): QuickShapeAction = when (phase) {
        QuickShapePhase.OriginalOpen -> QuickShapeAction.EndOriginal
        QuickShapePhase.PreviewOpen -> QuickShapeAction.CancelPreviewCommitStash
        QuickShapePhase.RestoreOpen -> QuickShapeAction.CommitRestore
        QuickShapePhase.StashOnly -> QuickShapeAction.RestoreAndCommitStash
    }

    /**
     * Losing the context is handled exactly like a cancel.
     */
    fun contextLost(): QuickShapeAction = cancel()

    /** replay 完成后调用；hadInk=false 时状态不变。 */
    fun replayFinished(hadInk: Boolean, generation: Int) {
        if (hadInk) {
            phase = QuickShapePhase.PreviewOpen
            appliedGeneration = generation
        }
    }

    /**
     * After a restore, commit always asks for ReplayThenEnd, whatever the generation.
     */
    fun restoreSucceeded(generation: Int) {
        phase = QuickShapePhase.RestoreOpen
        appliedGeneration = generation
    }

    /**
     * Leaves appliedGeneration unchanged.
     */
    fun restoreFailed() {
        phase = QuickShapePhase.StashOnly
    }

    /** stash 失败：保留原笔触，后续 preview/commit 均否决手势。 */
    fun stashFailed() {
        isStashBlocked = true
        phase = QuickShapePhase.OriginalOpen
    }

    @Volatile var phase: QuickShapePhase = QuickShapePhase.OriginalOpen
        private set
    @Volatile var appliedGeneration: Int = 0
        private set
    @Volatile var isStashBlocked: Boolean = false
        private set
}
