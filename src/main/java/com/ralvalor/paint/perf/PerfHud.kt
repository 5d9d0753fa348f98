package com.ralvalor.paint.perf

import androidx.compose.runtime.Composable
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.PerfTrace

/** Settings section of the performance overlay; shown only when tracing is on, which this build has off. */
object PerfHud {
    @Composable
    fun SettingsSection(model: PaintViewModel) {
        if (!PerfTrace.enabled) return
    }
}
