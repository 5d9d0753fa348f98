package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.RalvalorCoreBridge

/** Applies a brush texture override to the native core; unknown modes are skipped. */
object BrushTextureLive {
    fun apply(enabled: Boolean, scale: Double, strength: Double, mode: String, pattern: String): Boolean {
        // A null native mode means the mode is unknown, so nothing is sent to the core and false
        // is returned.
        val nativeMode = TextureModes.nativeArg(mode)
        if (nativeMode == null) {
            BrushDiagnostics.log("texture_live_skipped", "mode" to mode)
            return false
        }
        RalvalorCoreBridge.setBrushTexture(enabled, scale, strength, nativeMode, pattern)
        return true
    }
}
