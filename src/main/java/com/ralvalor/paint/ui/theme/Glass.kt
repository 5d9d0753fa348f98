package com.ralvalor.paint.ui.theme

import android.os.Build
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint

/** True where on-device RenderEffect blur is available. */
val deviceSupportsBlur: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/**
 * Currently returns the modifier unchanged; [shape] is not used.
 */
fun Modifier.glassBorder(shape: Shape): Modifier = this

/** Haze styles for the frosted surfaces; [alpha] is the opacity of the panel tint over the blur. */
object Glass {
    fun barStyle(alpha: Float): HazeStyle = style(alpha, 24.dp)

    fun popupStyle(alpha: Float): HazeStyle = style(alpha, 20.dp)

    private fun style(alpha: Float, blur: Dp) = HazeStyle(
        backgroundColor = morandi.bg,
        tint = HazeTint(morandi.panel.copy(alpha = alpha * 0.75f)),
        blurRadius = blur,
        noiseFactor = 0.04f,
        fallbackTint = HazeTint(morandi.panel.copy(alpha = alpha)),
    )
}
