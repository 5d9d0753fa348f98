package com.ralvalor.paint.core

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import com.ralvalor.paint.model.RecordingReader

/** Wall-clock period of one Play step. */
private const val REPLAY_STEP_MS = 16L

/**
 * Puts the engine at the start of [session]: its snapshot (a project body or a PNG on a white
 * canvas), or a white canvas of the recording's size; cursor hidden, playhead at 0.
 * [notify] publishes the playhead to the page.
 */
internal fun PaintViewModel.resetReplayDocLocked(session: ReplaySession, notify: Boolean) {
    val snap = session.snapshotFile?.takeIf { it.exists() }
    if (snap == null || !(snap.name.endsWith(".revp") && RalvalorCoreBridge.loadRevp(snap.absolutePath))) {
        RalvalorCoreBridge.newDocument(session.docW, session.docH, Color.WHITE)
        snap?.takeIf { it.name.endsWith(".png") }?.let { BitmapFactory.decodeFile(it.absolutePath) }
            ?.let { RalvalorCoreBridge.stampBitmap(0, 0, it) }
    }
    coreW = RalvalorCoreBridge.canvasWidth()
    coreH = RalvalorCoreBridge.canvasHeight()
    displayBufferInvalid = true
    session.reader.setPos(0)
    session.currentMs = 0L
    session.cursorActive = false
    session.lastPatternPng = null
    if (notify) publishReplayPosition(session)
}

/**
 * Applies one event whose tag and gap were read from [r]: consumes its payload and does its work
 * on the engine. Events the engine has no part for (tool ops, brush selections) are read past.
 */
internal fun PaintViewModel.dispatchReplayLocked(session: ReplaySession, tag: Int, r: RecordingReader, notify: Boolean) {
    when (tag) {
        PaintRecorder.STROKE_BEGIN -> {
            val x = r.f32(); val y = r.f32(); val p = r.f32(); val color = r.i32(); val size = r.f32(); val tool = r.u8()
            RalvalorCoreBridge.setBrushColor(String.format("#%08X", color))
            RalvalorCoreBridge.setBrushSize(size.toDouble())
            RalvalorCoreBridge.setPresetIsEraser(tool == 1)
            // Opacity, flow and symmetry are not recorded: a replayed stroke is drawn whole and
            // once, not with what the painting page's brush left in the engine.
            RalvalorCoreBridge.setBrushOpacity(1.0)
            RalvalorCoreBridge.setBrushFlow(1.0)
            RalvalorCoreBridge.setStrokeMirrors(emptyList())
            RalvalorCoreBridge.touchStrokeStart(x, y, p, 0f, 0f, 0f)
            session.cursorColorArgb = color; session.cursorBrushSize = size
            session.cursorIsEraser = tool == 1; session.cursorToolMode = tool
            session.cursorX = x; session.cursorY = y; session.cursorPressure = p; session.cursorActive = true
        }
        PaintRecorder.STROKE_MOVE -> {
            val x = r.f32(); val y = r.f32(); val p = r.f32()
            RalvalorCoreBridge.touchStrokeMove(x, y, p, 0f, 0f, 0f)
            session.cursorX = x; session.cursorY = y; session.cursorPressure = p
        }
        PaintRecorder.STROKE_END -> { RalvalorCoreBridge.touchStrokeEnd(); session.cursorActive = false }
        PaintRecorder.ENCLOSE_FILL -> {
            val n = r.varint()
            val xs = IntArray(n); val ys = IntArray(n)
            for (i in 0 until n) { xs[i] = r.varint(); ys[i] = r.varint() }
            val tolerance = r.varint(); val sampleMerged = r.u8() != 0; val expand = r.varint(); val feather = r.varint()
            val closeGap = r.varint(); val method = r.varint(); val color = r.i32(); val includeContour = r.u8() != 0
            RalvalorCoreBridge.encloseAndFill(xs, ys, n, tolerance, sampleMerged, expand, feather, closeGap, method, color, includeContour)
        }
        PaintRecorder.PATTERN_FILL -> session.lastPatternPng = r.bytes(r.varint())
        else -> skipReplayEventPayload(tag, r, session.version)
    }
    if (notify) displayBufferInvalid = true
}

/** Rebuilds the canvas at [fraction] of the timeline: from the start, events drained up to the target. */
internal fun PaintViewModel.seekLocked(session: ReplaySession, fraction: Float) {
    resetReplayDocLocked(session, false)
    val target = ReplayTimeline.targetMsFor(fraction, session.totalMs)
    try {
        // The end of the timeline takes every event, also those after the last gap.
        session.currentMs = ReplayTimeline.advance(session.reader, 0L, target, fraction >= 1f, session.idleCapMs) { tag, _ ->
            dispatchReplayLocked(session, tag, session.reader, false)
        }
    } catch (_: Exception) {
        session.reader.setPos(Int.MAX_VALUE) // a damaged tail ends the replay
    }
    RalvalorCoreBridge.touchStrokeEnd()
    publishReplayPosition(session)
}

/** Moves the playhead to [fraction]; playing goes on from there. */
fun PaintViewModel.seekReplay(fraction: Float) {
    val session = replaySession ?: return
    val gen = ++session.seekGen
    session.progress = fraction.coerceIn(0f, 1f)
    runCore(false) {
        if (gen != session.seekGen || replaySession !== session) return@runCore
        seekLocked(session, fraction)
        session.appliedSeekGen = gen
    }
}

/** Plays from the playhead (from the start when it is at the end), one step per [REPLAY_STEP_MS]. */
fun PaintViewModel.playReplay() {
    val session = replaySession ?: return
    if (session.isPlaying) return
    if (ReplayTimeline.isAtEnd(session.progress, session.reader.remaining())) seekReplay(0f)
    session.isPlaying = true
    scheduleReplayStep(session, ++session.stepGen)
}

fun PaintViewModel.pauseReplay() {
    val session = replaySession ?: return
    session.stepGen++
    session.pendingStep?.let { mainHandler.removeCallbacks(it) }
    session.pendingStep = null
    session.isPlaying = false
}

/** Leaves the replay page: playback stops, the session is dropped and home shows. */
fun PaintViewModel.closeReplay() {
    pauseReplay()
    replaySession?.stop()
    replaySession = null
    goHome(this)
}

private fun PaintViewModel.scheduleReplayStep(session: ReplaySession, gen: Int) {
    val step = Runnable {
        if (gen != session.stepGen || replaySession !== session) return@Runnable
        session.lastStepWallMs = SystemClock.uptimeMillis()
        runCore(false) {
            if (gen != session.stepGen || session.seekGen != session.appliedSeekGen) {
                if (gen == session.stepGen) mainHandler.post { scheduleReplayStep(session, gen) }
                return@runCore
            }
            val target = ReplayTimeline.stepTargetMs(session.currentMs, (REPLAY_STEP_MS * session.speed).toLong(), session.totalMs)
            try {
                session.currentMs = ReplayTimeline.advance(session.reader, session.currentMs, target, target >= session.totalMs, session.idleCapMs) { tag, _ ->
                    dispatchReplayLocked(session, tag, session.reader, true)
                }
            } catch (_: Exception) {
                session.reader.setPos(Int.MAX_VALUE)
            }
            publishReplayPosition(session)
            mainHandler.post {
                if (gen != session.stepGen) return@post
                if (ReplayTimeline.isAtEnd(session.progress, session.reader.remaining())) {
                    session.isPlaying = false
                } else {
                    scheduleReplayStep(session, gen)
                }
            }
        }
    }
    session.pendingStep = step
    mainHandler.postDelayed(step, REPLAY_STEP_MS)
}

/** Hands the playhead to the page on the main thread. */
private fun PaintViewModel.publishReplayPosition(session: ReplaySession) {
    val ms = session.currentMs
    val progress = if (session.reader.remaining() <= 0) 1f else ReplayTimeline.progressOf(ms, session.totalMs)
    mainHandler.post {
        session.elapsedMs = ms
        session.progress = progress
        session.lastProgressWallMs = SystemClock.uptimeMillis()
    }
}
