package com.ralvalor.paint.model

import java.util.Locale

/**
 * Pure decision helpers for the in-stroke hole-flash reconcile, free of
 * Android coupling. Every entry takes its inputs as parameters.
 */
object FrontBufferHolePolicy {

  // ---- mode / stroke-scoped arm ----------------------------------------

  /** Mode int: 0 OFF, 1 HMIN, 3 COMPOSE. */
  const val MODE_OFF = 0
  const val MODE_HMIN = 1
  const val MODE_COMPOSE = 3

  /** Stroke-scoped arm returned by [decideArm]. */
  const val ARM_NO_HOLES = 0
  const val ARM_WITH_MASK = 1
  const val ARM_NORMAL = 2
  const val ARM_COMPOSE = 3

  /** Packet kind returned by [decidePacket]. */
  const val PACKET_PLAIN = 0
  const val PACKET_HOLE_REDRAW = 1

  /** A holes property of 0 forces OFF; otherwise the trimmed, lower-cased
   *  mode string selects "off" or "hmin", and anything else is COMPOSE. */
  fun parseMode(holesProp: Int, modeProp: String?): Int {
    // A holes property of 0 overrides any mode string.
    if (holesProp == 0) return MODE_OFF
    // A null or unrecognised mode string falls to COMPOSE.
    return when (modeProp?.trim()?.lowercase(Locale.ROOT)) {
      "off" -> MODE_OFF
      "hmin" -> MODE_HMIN
      else -> MODE_COMPOSE
    }
  }

  /** Resolve the stroke-scoped arm:
   *   - [ARM_NO_HOLES] mode OFF.
   *   - [ARM_NORMAL] another overlay is active.
   *   - [ARM_NO_HOLES] no decoration visible.
   *   - [ARM_NORMAL] mask not ready, or coverage not within [maxCoverage].
   *   - [ARM_WITH_MASK] otherwise.
   */
  fun decideArm(
    mode: Int,
    decorVisible: Boolean,
    maskReady: Boolean,
    coverage: Float,
    maxCoverage: Float,
    otherOverlayActive: Boolean,
  ): Int {
    if (mode == MODE_OFF) return ARM_NO_HOLES
    // This check comes before the decoration check. An active overlay therefore yields NORMAL even
    // when nothing is decorated.
    if (otherOverlayActive) return ARM_NORMAL
    if (!decorVisible) return ARM_NO_HOLES
    if (!maskReady) return ARM_NORMAL
    // Written negated so that a NaN coverage yields NORMAL instead of arming the mask.
    if (!(coverage <= maxCoverage)) return ARM_NORMAL
    return ARM_WITH_MASK
  }

  /** Hole-redraw packet only when hit and holes are not OFF. */
  fun decidePacket(mode: Int, hit: Boolean): Int =
    if (hit && mode != MODE_OFF) PACKET_HOLE_REDRAW else PACKET_PLAIN

  /** Compose strokes only: COMPOSE mode, visible ants only when [composeAnts],
   *  an axis-aligned pose and no other overlay active. */
  fun composeEligible(
    mode: Int,
    antsVisible: Boolean,
    axisAligned: Boolean,
    otherOverlayActive: Boolean,
    composeAnts: Boolean = true,
  ): Boolean =
    mode == MODE_COMPOSE && (!antsVisible || composeAnts) &&
      axisAligned && !otherOverlayActive

  /** COMPOSE runs its holes as HMIN; other modes pass through. */
  fun holeModeFor(mode: Int): Int = if (mode == MODE_COMPOSE) MODE_HMIN else mode

  /** True once more commits than [extraFrames] (at least 0) have passed since catch-up. */
  fun clearAfterCommit(commitsSinceCatchUp: Int, extraFrames: Int): Boolean =
    commitsSinceCatchUp > extraFrames.coerceAtLeast(0)

  /** Build right away only when settled and at least [quietMs] have passed
   *  since the last stale mark. */
  fun buildImmediately(
    settled: Boolean,
    nowMs: Long,
    lastStaleMs: Long,
    quietMs: Long,
  ): Boolean =
    settled && nowMs - lastStaleMs >= quietMs

  // ---- snap guides ------------------------------------------------------

  fun snapLinesPossible(assistedDrawing: Boolean, perspective2d: Boolean, isoOrGrid: Boolean): Boolean =
    assistedDrawing && (perspective2d || isoOrGrid)

  /** Possible snap lines without snap hold force normal mode, except for compose strokes. */
  fun snapForcesNormal(snapPossible: Boolean, snapHoldEnabled: Boolean, isCompose: Boolean = false): Boolean {
    // Compose strokes are never forced to normal, whatever the snap settings.
    if (isCompose) return false
    return snapPossible && !snapHoldEnabled
  }

  fun snapNeedsExtras(snapPossible: Boolean, snapHoldEnabled: Boolean): Boolean =
    snapPossible && snapHoldEnabled

  /**
   * Without a compose flag, the front buffer draws the guide only when snap hold is on.
   */
  fun frontDrawsGuide(snapHoldEnabled: Boolean): Boolean = snapHoldEnabled

  /**
   * A compose stroke draws the guide even without snap hold.
   */
  fun frontDrawsGuide(snapHoldEnabled: Boolean, composeStroke: Boolean): Boolean =
    snapHoldEnabled || composeStroke

  /** A guide that left the screen while not held needs a redraw. */
  fun guideClearedNeedsRedraw(wasOnScreen: Boolean, nowOnScreen: Boolean, held: Boolean): Boolean =
    wasOnScreen && !nowOnScreen && !held

  /**
   * Holes are only for the guide, and only when snap hold is on and the guide is either held or
   * visible in front.
   */
  fun windowGuideHolesOnly(snapHoldEnabled: Boolean, held: Boolean, frontGuideOnScreen: Boolean): Boolean =
    snapHoldEnabled && (held || frontGuideOnScreen)

  /**
   * Same as the three-argument form, but a compose stroke satisfies the hold requirement.
   */
  fun windowGuideHolesOnly(
    snapHoldEnabled: Boolean,
    composeStroke: Boolean,
    held: Boolean,
    frontGuideOnScreen: Boolean,
  ): Boolean =
    (snapHoldEnabled || composeStroke) && (held || frontGuideOnScreen)
}
