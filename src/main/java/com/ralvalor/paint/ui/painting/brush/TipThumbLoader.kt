package com.ralvalor.paint.ui.painting.brush

import android.content.Context

/** Decodes a brush tip at thumbnail size 192. */
internal fun loadTipThumb(context: Context, filename: String) =
    BrushTipDecoder.loadTip(context, filename, 192)
