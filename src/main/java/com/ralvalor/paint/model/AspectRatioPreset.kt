package com.ralvalor.paint.model

/** Crop box ratios; FREE has none and ORIGINAL follows the document. */
enum class AspectRatioPreset(val ratioW: Int, val ratioH: Int) {
    FREE(0, 0),
    ORIGINAL(0, 0),
    SQUARE(1, 1),
    RATIO_4_3(4, 3),
    RATIO_3_4(3, 4),
    RATIO_16_9(16, 9),
    RATIO_9_16(9, 16),
}
