package com.ralvalor.paint.model

/** The canvas resize / crop session: new size, the crop box origin in document pixels and its ratio settings. */
data class CanvasAdjustState(
    val mode: CanvasAdjustMode = CanvasAdjustMode.CROP_EXPAND,
    val targetWidth: Int = 0,
    val targetHeight: Int = 0,
    val cropX: Int = 0,
    val cropY: Int = 0,
    val lockAspectRatio: Boolean = false,
    val selectedPreset: AspectRatioPreset = AspectRatioPreset.FREE,
) {
    /** The box set directly on the canvas (size and origin together), at least one pixel each way. */
    fun withDirectCrop(newTargetW: Int, newTargetH: Int, newCropX: Int, newCropY: Int): CanvasAdjustState =
        copy(targetWidth = newTargetW.coerceAtLeast(1), targetHeight = newTargetH.coerceAtLeast(1), cropX = newCropX, cropY = newCropY)
}
