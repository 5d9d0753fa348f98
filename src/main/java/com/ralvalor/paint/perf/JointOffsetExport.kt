package com.ralvalor.paint.perf

import android.content.Context

internal object JointOffsetExport {
    // Export is unavailable in this build; write always returns null.
    val available: Boolean = false

    /**
     * Needed because the body reads none of its parameters.
     */
    @Suppress("UNUSED_PARAMETER")
    fun write(
        context: Context,
        modelType: String,
        preset: String,
        jointAngles: Map<String, Float>,
    ): String? = null
}
