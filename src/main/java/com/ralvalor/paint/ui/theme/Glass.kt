package com.ralvalor.paint.ui.theme

import android.os.Build
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

/** True where on-device RenderEffect blur is available. */
val deviceSupportsBlur: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/**
 * Currently returns the modifier unchanged; [shape] is not used.
 */
fun Modifier.glassBorder(shape: Shape): Modifier = this
