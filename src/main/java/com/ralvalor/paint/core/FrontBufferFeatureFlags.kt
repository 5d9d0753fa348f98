package com.ralvalor.paint.core

import com.ralvalor.paint.model.FrontBufferHolePolicy

/**
 * Front-buffer feature flags, all read once from `debug.ralvalor.*` debug properties.
 */
object FrontBufferFeatureFlags {
    /** 1 (default) = ready gate enabled. */
    val readyGate: Boolean by lazy {
        // Each flag is read once on first access. Later property changes are not seen by this
        // process.
        PerfTrace.debugPropInt("debug.ralvalor.fb_ready_gate", 1) != 0
    }

    /** Hole mode parsed by [FrontBufferHolePolicy.parseMode] from `fb_holes` (default 1)
     *  and `fb_hole_mode` (default "compose"). */
    val holeMode: Int by lazy {
        FrontBufferHolePolicy.parseMode(
            PerfTrace.debugPropInt("debug.ralvalor.fb_holes", 1),
            PerfTrace.debugPropString("debug.ralvalor.fb_hole_mode", "compose"),
        )
    }

    val holeMargin: Int by lazy {
        // Values outside 0..16 are clamped, e.g. 40 becomes 16 and -3 becomes 0.
        PerfTrace.debugPropInt("debug.ralvalor.fb_hole_margin", 2).coerceIn(0, 16)
    }

    val holeMaxCoverage: Float by lazy {
        // A percent is turned into a fraction after clamping, e.g. 35 gives 0.35 and 250 gives
        // 1.0. The result is always between 0 and 1.
        PerfTrace.debugPropInt("debug.ralvalor.fb_hole_max_cov", 35).coerceIn(0, 100) / 100f
    }

    /** 1 (default) = strict mode. */
    val strict: Boolean by lazy {
        PerfTrace.debugPropInt("debug.ralvalor.fb_strict", 1) != 0
    }

    /** Extra frames to delay the front-buffer clear, 0 (default) to 8. */
    val clearDelayFrames: Int by lazy {
        PerfTrace.debugPropInt("debug.ralvalor.fb_clear_delay", 0).coerceIn(0, 8)
    }

    /** 0 (default) = snap hold disabled. */
    val snapHold: Boolean by lazy {
        PerfTrace.debugPropInt("debug.ralvalor.fb_snap_hold", 0) != 0
    }

    /** 1 (default) = compose selection marching-ants onto the front buffer. */
    val composeAnts: Boolean by lazy {
        PerfTrace.debugPropInt("debug.ralvalor.fb_compose_ants", 1) != 0
    }

    /** Mid-stroke refresh interval in ms; 0 (default) = off. */
    val midStrokeRefreshMs: Long by lazy {
        // Negative values count as 0, which means off.
        PerfTrace.debugPropInt("debug.ralvalor.fb_mid_refresh_ms", 0).coerceAtLeast(0).toLong()
    }

    /** 1 (default) = powersave exemption enabled. */
    val powersaveExempt: Boolean by lazy {
        PerfTrace.debugPropInt("debug.ralvalor.fb_powersave_exempt", 1) != 0
    }
}
