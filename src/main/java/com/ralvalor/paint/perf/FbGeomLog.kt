/*
 * Gives geometry, timing and hole-mask hooks fixed signatures with empty bodies, so callers
 * compile against them and nothing runs. Each function is inline, so its empty body is copied into
 * the call site and no call remains.
 */
package com.ralvalor.paint.perf

import android.graphics.Bitmap
import com.ralvalor.paint.model.CanvasPose
import com.ralvalor.paint.model.HoleMaskGrid

/**
 * No-op stubs for the fallback geometry/timing logger. Every call does nothing.
 */
internal object FbGeomLog {
    /**
     * As a const val set to false, this is a compile-time constant, so a block guarded by it can
     * be folded away.
     */
    const val timingEnabled = false
    /**
     * Follows the same constant-false rule as timingEnabled; identityCheck and
     * composeIdentityCheck do nothing whether or not this is tested first.
     */
    const val identityCheckEnabled = false

    /**
     * pose is nullable, so callers may pass null; the empty body never reads it.
     */
    inline fun strokeBegin(strokeSeq: Long, held: Boolean, viewW: Int, viewH: Int, pose: CanvasPose?) {}

    /**
     * count is not checked against the size of rects, since nothing here reads either.
     */
    inline fun identityCheck(layer: Bitmap, grid: HoleMaskGrid, rects: IntArray, count: Int) {}

    inline fun composeIdentityCheck(
        slot: Bitmap,
        packXY: IntArray,
        rects: IntArray,
        count: Int,
        docInner: IntArray,
    ) {}

    inline fun clipRebuild(
        seq: Long,
        version: Int,
        deltaCount: Int,
        hasInkBounds: Boolean,
        rebake: Boolean,
    ) {}

    inline fun poseRelease(reason: String, seq: Long, uptimeMs: Long) {}

    /**
     * Takes thirty-two values in one call; none are read, so their order matters only for
     * positional call sites.
     */
    inline fun strokeReady(
        strokeSeq: Long,
        held: Boolean,
        decision: Int,
        mask: Int,
        inferredMask: Int,
        gateEnabled: Boolean,
        msSinceQuietStart: Long,
        msUntilFallback: Long,
        surfaceX: Int,
        surfaceY: Int,
        surfaceW: Int,
        surfaceH: Int,
        viewW: Int,
        viewH: Int,
        stableFrames: Int,
        refreshHz: Float,
        targetRefreshHz: Float,
        renderW: Int,
        renderH: Int,
        gridW: Int,
        gridH: Int,
        tileGeneration: Int,
        bufferInvalid: Boolean,
        zoom: Float,
        fitScale: Float,
        panX: Float,
        panY: Float,
        rotation: Float,
        renderScheduled: Boolean,
        renderFollowUp: Boolean,
        renderInFlight: Boolean,
        loading: Boolean,
    ) {}

    /**
     * The IntArray arguments are taken as references and are neither read nor changed.
     */
    inline fun presentFrame(
        pendingCount: Int,
        bakedCount: Int,
        originL: Int,
        originT: Int,
        reqW: Int,
        reqH: Int,
        slotW: Int,
        slotH: Int,
        screenRects: IntArray,
        bmpRects: IntArray,
        canvasBounds: IntArray,
        clippedCount: Int,
    ) {}

    inline fun composePacket(
        strokeSeq: Long,
        footRects: Int,
        bakePx: Long,
        slotPx: Long,
        bakeNs: Long,
    ) {}

    inline fun holeArm(strokeSeq: Long, mode: Int, arm: Int, coverage: Float) {}

    inline fun holePacket(
        strokeSeq: Long,
        rects: Int,
        hitRects: Int,
        hitArea: Long,
        testNs: Long,
        decision: Int,
    ) {}

    /**
     * Takes only the sequence number and records nothing for it.
     */
    inline fun holeStrokeEnd(strokeSeq: Long) {}

    inline fun holeMaskBuilt(
        gen: Int,
        w: Int,
        h: Int,
        holePixels: Long,
        coverage: Float,
        buildNs: Long,
    ) {}

    inline fun holeWindowDraw(ns: Long) {}

    inline fun holeRedrawRequested() {}

    inline fun frontPresented(ns: Long) {}
}
