package com.ralvalor.paint.ui.painting.canvas

import android.os.Build
import android.view.PointerIcon
import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** [DisposableEffectResult] that restores the system default pointer icon on dispose
 *  (API 24 and above). */
internal fun RestorePointerIconOnDispose(
    systemDefaultPointer: PointerIcon?,
    view: View,
): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            // PointerIcon and View.pointerIcon only exist from API 24. A null default leaves the
            // current icon as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                systemDefaultPointer?.let { view.pointerIcon = it }
            }
        }
    }
