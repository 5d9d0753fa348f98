/*
 * Holds the observable Compose state of an interactive gradient: two endpoints, the handle being
 * dragged, menu options and a color-stop list. Colors come from one of three modes:
 * foreground-to-background, foreground-to-transparent, or custom stops. The mode setters clear the
 * other flags. getEffectiveStops turns the current mode into concrete stops. reset starts an
 * editing session and clear ends it.
 */
package com.ralvalor.paint.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import com.ralvalor.paint.model.GradientColorStop
import com.ralvalor.paint.model.GradientHandleId
import com.ralvalor.paint.model.GradientRepeat
import com.ralvalor.paint.model.GradientType

/**
 * State management class for the interactive Gradient Tool.
 */
class GradientState {
    var active by mutableStateOf(false)
    var p1 by mutableStateOf(Offset.Zero)
    var p2 by mutableStateOf(Offset.Zero)
    var activeHandle by mutableIntStateOf(GradientHandleId.NONE)

    // Menu state
    var type by mutableStateOf(GradientType.LINEAR)
    var repeat by mutableStateOf(GradientRepeat.NONE)
    var reverse by mutableStateOf(false)
    var opacity by mutableFloatStateOf(1.0f)
    var blendMode by mutableStateOf("normal")
    var dither by mutableStateOf(true)

    // Color scheme options
    var isDynamicFgBg by mutableStateOf(true)
    var isDynamicFgTrans by mutableStateOf(false)

    /**
     * Read only when both dynamic flags are false.
     */
    val stops = mutableStateListOf<GradientColorStop>()

    // Drag caching
    var dragStartDocPos: Offset = Offset.Zero
    /**
     * These drag fields are plain vars, not snapshot state, so writing them during a drag causes
     * no recomposition.
     */
    var dragOriginalP1: Offset = Offset.Zero
    var dragOriginalP2: Offset = Offset.Zero

    fun setDynamicFgBg() {
        isDynamicFgBg = true
        isDynamicFgTrans = false
    }

    fun setDynamicFgTrans() {
        isDynamicFgBg = false
        isDynamicFgTrans = true
    }

    fun setCustomStops(newStops: List<GradientColorStop>) {
        isDynamicFgBg = false
        isDynamicFgTrans = false
        stops.clear()
        // Sorting keeps stops ascending, so positions 0.7 then 0.2 are stored as 0.2 then 0.7;
        // stops added to the list directly are not sorted.
        stops.addAll(newStops.sortedBy { it.position })
    }

    /**
     * If both flags were assigned true directly, the foreground-to-background branch wins. Custom
     * stops are returned as a snapshot copy.
     */
    fun getEffectiveStops(fgColor: Color, bgColor: Color): List<GradientColorStop> {
        if (isDynamicFgBg) {
            val fgArgb = fgColor.toArgb()
            val bgArgb = bgColor.toArgb()
            return listOf(
                GradientColorStop(0f, fgArgb),
                GradientColorStop(1f, bgArgb)
            )
        } else if (isDynamicFgTrans) {
            val fgArgb = fgColor.toArgb()
            // Only alpha is zeroed, so the fade keeps the foreground's hue instead of blending
            // toward black.
            val transArgb = fgColor.copy(alpha = 0f).toArgb()
            return listOf(
                GradientColorStop(0f, fgArgb),
                GradientColorStop(1f, transArgb)
            )
        } else {
            if (stops.isNotEmpty()) {
                return stops.toList()
            }
            // An empty custom list falls back to foreground-to-transparent.
            val fgArgb = fgColor.toArgb()
            val transArgb = fgColor.copy(alpha = 0f).toArgb()
            return listOf(
                GradientColorStop(0f, fgArgb),
                GradientColorStop(1f, transArgb)
            )
        }
    }

    /**
     * Menu options and stops are left unchanged.
     */
    fun reset(newP1: Offset, newP2: Offset) {
        p1 = newP1
        p2 = newP2
        active = true
        activeHandle = GradientHandleId.NONE
    }

    fun clear() {
        active = false
        activeHandle = GradientHandleId.NONE
        p1 = Offset.Zero
        p2 = Offset.Zero
    }
}
