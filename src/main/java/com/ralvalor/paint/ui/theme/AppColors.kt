/*
 * Holds one named palette for app surfaces, text, accent, canvas and grid; every color except
 * error must be passed in.
 */
package com.ralvalor.paint.ui.theme

import androidx.compose.ui.graphics.Color

data class AppColors(
    val bg: Color,
    val panel: Color,
    val panelHi: Color,
    val accent: Color,
    val accentHi: Color,
    val onAccent: Color,
    val text: Color,
    val subText: Color,
    val canvasBg: Color,
    val border: Color,
    val icon: Color,
    val scrim: Color,
    val gridLine: Color,
    val canvasShadow: Color,
    val error: Color = Color(0xFFD46A6A),
)
