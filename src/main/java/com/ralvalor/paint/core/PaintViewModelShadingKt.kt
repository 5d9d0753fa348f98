package com.ralvalor.paint.core

import android.graphics.Bitmap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Installs a rendered shading-assist preview on [model], recycling the one it
 * replaces. If [scope] is no longer active, the new preview is recycled instead.
 */
internal fun applyShadingAssistPreview(
    scope: CoroutineScope,
    result: Bitmap?,
    model: PaintViewModel,
) {
    if (!scope.isActive) {
        result?.recycle()
        return
    }

    // The replaced preview is recycled here, so nothing may keep drawing it after this call.
    model.shadingAssistPreviewBitmap?.recycle()
    model.shadingAssistPreviewBitmap = result
}
