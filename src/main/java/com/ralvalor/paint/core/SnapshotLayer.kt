package com.ralvalor.paint.core

/** structural + state facts about one layer in the runtime project shape. */
data class SnapshotLayer(
    val index: Int,
    val id: Long,
    val name: String,
    val visible: Boolean,
    val locked: Boolean,
    val alphaLocked: Boolean,
    val isGroup: Boolean,
    val nodeType: Int,
    val depth: Int,
    val colorLabel: Int,
    val clipped: Boolean,
    val alphaInherited: Boolean,
    val isBackground: Boolean,
    val soloed: Boolean,
    val opacity: Double,
    val blendMode: String,
    val isStrokeLayer: Boolean,
    val strokeSize: Int,
    val strokeColor: Int,
    val strokePosition: Int,
    val strokeOpacity: Int,
    val fillColor: Int,
    val passThrough: Boolean
)
