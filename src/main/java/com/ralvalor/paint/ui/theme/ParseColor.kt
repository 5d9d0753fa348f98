package com.ralvalor.paint.ui.theme

import androidx.compose.ui.graphics.Color

/** Parses "#RRGGBB" / "#AARRGGBB" (or a colour name Android knows); black when it can't be read. */
fun parseColor(hex: String): Color =
    try { Color(android.graphics.Color.parseColor(hex)) } catch (_: IllegalArgumentException) { Color.Black }

@JvmName("parseColorOf")
fun String.parseColor(): Color = parseColor(this)
