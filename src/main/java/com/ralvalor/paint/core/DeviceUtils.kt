package com.ralvalor.paint.core

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import kotlin.math.min

object DeviceUtils {
    /**
     * True for a physical large-display device (tablet), judged by the display's own
     * density-independent size rather than the current [Configuration]: the smallest
     * side of the real display must be at least 600dp.
     */
    fun isPhysicalTablet(context: Context): Boolean {
        return try {
            val width: Int
            val height: Int
            val density: Float
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && wm != null) {
                // The maximum window bounds do not shrink in split-screen or a resized window.
                val bounds = wm.maximumWindowMetrics.bounds
                width = bounds.width()
                height = bounds.height()
                density = context.resources.displayMetrics.density
            } else if (wm != null) {
                val dm = DisplayMetrics()
                @Suppress("DEPRECATION")
                wm.defaultDisplay?.getRealMetrics(dm)
                width = dm.widthPixels
                height = dm.heightPixels
                density = dm.density
            } else {
                return false
            }
            // A zero density would make the division produce infinity or NaN. A null
            // defaultDisplay leaves the new DisplayMetrics at zero density, which also lands here.
            if (density <= 0f) return false
            // Taking the shorter side makes the result the same in portrait and landscape; 1200 px
            // at density 2.0 gives 600 dp and counts as a tablet.
            min(width, height) / density >= 600f
        } catch (e: Throwable) {
            // Any failure reports false, so isTablet falls back to the configuration.
            false
        }
    }

    /**
     * True if the device is a tablet. Uses the display's measured size first, then falls
     * back to the current configuration.
     */
    fun isTablet(context: Context): Boolean {
        if (isPhysicalTablet(context)) return true
        val config = context.resources.configuration
        return isTabletMetrics(
            config.smallestScreenWidthDp,
            config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        )
    }

    /**
     * Pure decision logic: uses [smallestScreenWidthDp] when it is known, otherwise the
     * screenLayout size class given in [screenLayoutSize].
     */
    fun isTabletMetrics(
        smallestScreenWidthDp: Int,
        screenLayoutSize: Int = Configuration.SCREENLAYOUT_SIZE_UNDEFINED
    ): Boolean = if (smallestScreenWidthDp > 0) {
        // Zero means the width is undefined, so only positive values are used.
        smallestScreenWidthDp >= 600
    } else {
        screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}
