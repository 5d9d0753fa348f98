package com.ralvalor.paint.core

import android.graphics.Bitmap

import com.ralvalor.paint.model.DisplayTileGrid

import java.util.concurrent.atomic.AtomicIntegerArray
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Published tile bitmaps for [grid], indexed by the grid's tile index, with a
 * per-tile flag that is set once the view has drawn that tile.
 */
class PublishedTiles(
    val grid: DisplayTileGrid,
    val tiles: AtomicReferenceArray<Bitmap?>,
) {
    /**
     * There is one flag per tile, and each starts at TILE_UNDRAWN (0).
     */
    val drawnByView = AtomicIntegerArray(grid.tileCount)

    /** Mark tile [idx] view-drawn; out-of-range indices are ignored. */
    fun markDrawn(idx: Int) {
        // Indices outside the grid return here instead of making the atomic array throw.
        if (idx !in 0 until drawnByView.length()) return
        drawnByView.set(idx, TILE_DRAWN)
    }

    companion object {
        const val TILE_UNDRAWN = 0
        const val TILE_DRAWN = 1
        const val TILE_WRITING = 2
    }
}
