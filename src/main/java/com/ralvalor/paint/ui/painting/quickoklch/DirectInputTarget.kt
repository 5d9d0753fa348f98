package com.ralvalor.paint.ui.painting.quickoklch

/**
 * Which OKLCH channel the user is typing a value for.
 */
internal enum class DirectInputTarget { LIGHTNESS, CHROMA, HUE }
