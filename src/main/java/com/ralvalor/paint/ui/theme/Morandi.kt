package com.ralvalor.paint.ui.theme

import androidx.compose.ui.graphics.Color

/** The default palette: calm, greyed-down Morandi tones on a warm light ground. */
val morandiColors = AppColors(
    bg = Color(0xFFEDEAE5),
    panel = Color(0xFFF7F5F2),
    panelHi = Color(0xFFE4DFD8),
    accent = Color(0xFF7F93A3),
    accentHi = Color(0xFFA3B3C0),
    onAccent = Color(0xFFFFFFFF),
    text = Color(0xFF3E3A37),
    subText = Color(0xFF8C857E),
    canvasBg = Color(0xFFD8D3CB),
    border = Color(0xFFD1CBC2),
    icon = Color(0xFF5F5A55),
    scrim = Color(0x66000000),
    gridLine = Color(0x223E3A37),
    canvasShadow = Color(0x33000000),
)

/** The palette in force ([Theme.current]); read in composition, it recomposes on a theme change. */
val morandi: AppColors get() = Theme.current

/** The same palette as [morandi], for callers that spell it capitalised. */
@get:JvmName("getMorandiPalette")
val Morandi: AppColors get() = Theme.current
