package com.ralvalor.paint.core

/** a live editing page's revision-stamped snapshot. */
data class SnapshotPage(
    val rev: Int,
    val currentLayer: Int,
    val soloActive: Boolean,
    val layers: List<SnapshotLayer>
)
