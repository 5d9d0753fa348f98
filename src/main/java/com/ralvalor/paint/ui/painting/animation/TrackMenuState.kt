/*
 * Holds the layer and screen anchor for an open track menu.
 */
package com.ralvalor.paint.ui.painting.animation

class TrackMenuState(
    val layerIndex: Int,
    val layerName: String,
    val anchorX: Float,
    val anchorY: Float
)
