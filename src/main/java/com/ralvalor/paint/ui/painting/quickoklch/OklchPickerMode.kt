package com.ralvalor.paint.ui.painting.quickoklch

/**
 * Which input affordance the Quick OKLCH panel is currently showing.
 */
internal enum class OklchPickerMode {
    HUE_PLANE,

    LIGHTNESS_WHEEL,

    SLIDERS,
}
