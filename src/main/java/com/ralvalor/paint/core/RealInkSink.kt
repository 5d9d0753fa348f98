package com.ralvalor.paint.core

/** Receives the tiled display frames so the canvas can present live ink in front of them. */
interface RealInkSink {
    val holding: Boolean
    fun wantsHold(): Boolean
    fun presentTileFrame(
        tiles: PublishedTiles,
        rects: IntArray,
        count: Int,
        writtenLeft: Int,
        writtenTop: Int,
        writtenRight: Int,
        writtenBottom: Int,
        anyFull: Boolean,
    ): Boolean
    fun finishFrame(kept: Boolean)
    fun onTileFrameEnd(rev: Long)
    fun onDocumentDiscarded()
    fun onStrokeCommitted(strokeSeq: Long)
    fun trimMemory()
}
