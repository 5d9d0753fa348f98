package com.ralvalor.paint.ui.painting.brush

import android.content.Context

/** Decodes a pattern at thumbnail size 192. */
internal fun loadPatternThumb(context: Context, filename: String) =
    BrushPatternDecoder.loadPattern(context, filename, 192)
