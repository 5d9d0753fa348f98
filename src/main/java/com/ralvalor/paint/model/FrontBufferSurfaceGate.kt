/*
 * Stateless checks for when a held front-buffer surface must be released, or may still be used.
 * Both release tests return false unless a surface is held. stillValid needs a valid surface of
 * positive size that matches the overlay size, and geometryMatches also needs the overlay's size
 * and offset to equal the target's.
 */
package com.ralvalor.paint.model

import com.ralvalor.paint.ui.painting.canvas.poseNeedsRelease

object FrontBufferSurfaceGate {

    @JvmStatic
    fun poseChangeReleases(held: Boolean, oldPose: CanvasPose?, newPose: CanvasPose): Boolean =
        held && oldPose != null && poseNeedsRelease(oldPose, newPose)

    @JvmStatic
    fun surfaceEventReleases(
        held: Boolean,
        oldW: Int,
        oldH: Int,
        newValid: Boolean,
        newW: Int,
        newH: Int,
    ): Boolean {
        if (!held) return false
        // An invalid new surface releases at once; otherwise only a width or height change
        // releases.
        if (!newValid) return true
        return oldW != newW || oldH != newH
    }

    @JvmStatic
    fun stillValid(
        surfaceValid: Boolean,
        surfaceW: Int,
        surfaceH: Int,
        overlayW: Int,
        overlayH: Int,
    ): Boolean =
        surfaceValid && surfaceW > 0 && surfaceH > 0 && surfaceW == overlayW && surfaceH == overlayH

    @JvmStatic
    fun geometryMatches(
        surfaceValid: Boolean,
        surfaceW: Int,
        surfaceH: Int,
        overlayW: Int,
        overlayH: Int,
        overlayX: Int,
        overlayY: Int,
        targetW: Int,
        targetH: Int,
        targetX: Int,
        targetY: Int,
    ): Boolean {
        if (!surfaceValid) return false
        if (surfaceW <= 0 || surfaceH <= 0) return false
        if (surfaceW != overlayW || surfaceH != overlayH) return false
        return overlayW == targetW &&
            overlayH == targetH &&
            overlayX == targetX &&
            overlayY == targetY
    }
}
