package com.ralvalor.paint.core

import android.graphics.Bitmap

/** 塗りパターンの一項目: 名前、PNG データ、ピッカー用サムネイル、寸法。 */
data class FillPattern(
    val name: String,
    val png: ByteArray,
    val thumbnail: Bitmap,
    val width: Int,
    val height: Int,
)
