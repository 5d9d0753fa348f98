/*
 * Two ways to change the canvas size: crop or expand, or resample and scale.
 */
package com.ralvalor.paint.model

enum class CanvasAdjustMode { CROP_EXPAND, RESAMPLE_SCALE }
