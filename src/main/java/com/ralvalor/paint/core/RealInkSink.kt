package com.ralvalor.paint.core

/** The canvas side of the real-ink front buffer, fed by the tile render loop. */
interface RealInkSink {
    /** The overlay currently holds ink on screen. */
    val holding: Boolean

    fun wantsHold(): Boolean

    /**
     * Presents the tiles a frame wrote; [rects] holds x, y, w, h quads, [anyFull] marks a full
     * write. Returns whether the overlay kept the frame.
     */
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
