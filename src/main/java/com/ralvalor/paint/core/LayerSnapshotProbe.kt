/*
 * Pulls a layer snapshot from native code into a reusable direct buffer, compares it field by
 * field with the layer list built the older way, and logs the outcome. A caller gets a page from
 * read, checks it with diff, and passes the resulting lines to reportDiff along with timing
 * figures. toUiState converts a snapshot layer into the UI state type. All reads share one scratch
 * buffer, which read allocates on first use and replaces when native code asks for more room.
 */
package com.ralvalor.paint.core

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

object LayerSnapshotProbe {

    private const val TAG = "RalvalorSnapshot"

    /**
     * A little-endian direct buffer is kept between reads so native code can fill it in place. It
     * stays null until the first successful size query, and a larger buffer replaces it when a
     * fill reports too little room.
     */
    private var scratch: ByteBuffer? = null

    /**
     * Native code is asked once, on first access, and the answer is cached afterwards.
     */
    val mode: Int by lazy { RalvalorCoreBridge.nativeSnapshotMode() }

    fun read(): SnapshotPage? {
        var buf = scratch
        if (buf == null) {
            val cap = RalvalorCoreBridge.nativeSnapshotSize()
            // A reported size of 32 bytes or less yields no page and leaves scratch null, so the
            // next call asks for the size again.
            if (cap <= 32) return null
            buf = ByteBuffer.allocateDirect(cap).order(ByteOrder.LITTLE_ENDIAN)
            scratch = buf
        }
        // Position and limit are reset before each fill, so the state left by an earlier read or
        // parse does not carry over.
        buf.clear()
        val written = RalvalorCoreBridge.nativeSnapshotFill(buf)
        // A negative fill result is the capacity the native side needs.
        if (written < 0) {
            // Example: a fill returning -4096 creates a new 4096-byte buffer that replaces scratch
            // for later calls. If the second fill is still negative, null is returned, but the
            // larger buffer is kept.
            val need = -written
            if (need <= 32) return null
            buf = ByteBuffer.allocateDirect(need).order(ByteOrder.LITTLE_ENDIAN)
            scratch = buf
            if (RalvalorCoreBridge.nativeSnapshotFill(buf) < 0) return null
        }
        val page = SnapshotCodec.parse(buf)
        if (page == null) Log.w(TAG, "bad magic from native snapshot")
        return page
    }

    /**
     * Returns readable difference lines, at most limit of them, and an empty list when every
     * checked field matches. A layer count mismatch gives a single line and skips the per-field
     * checks, because layers are paired only by position.
     */
    fun diff(
        legacy: List<PaintViewModel.LayerUiState>,
        snap: SnapshotPage,
        limit: Int = 8,
    ): List<String> {
        val out = mutableListOf<String>()
        if (legacy.size != snap.layers.size) {
            out += "count legacy=${legacy.size} snapshot=${snap.layers.size}"
            return out
        }
        for (i in legacy.indices) {
            val a = legacy[i]
            val b = snap.layers[i]
            // Once limit lines exist, nothing more is appended, but the remaining layers are still
            // walked. Values are compared with equals on the boxed values.
            fun check(name: String, av: Any?, bv: Any?) {
                if (out.size < limit && av != bv) out += "layer[$i].$name legacy=$av snapshot=$bv"
            }
            check("index",          a.index,          b.index)
            check("id",             a.id,             b.id)
            check("name",           a.name,           b.name)
            check("visible",        a.visible,        b.visible)
            check("locked",         a.locked,         b.locked)
            check("alphaLocked",    a.alphaLocked,    b.alphaLocked)
            check("isGroup",        a.isGroup,        b.isGroup)
            check("nodeType",       a.nodeType,       b.nodeType)
            check("depth",          a.depth,          b.depth)
            check("colorLabel",     a.colorLabel,     b.colorLabel)
            check("clipped",        a.clipped,        b.clipped)
            check("alphaInherited", a.alphaInherited, b.alphaInherited)
            check("isBackground",   a.isBackground,   b.isBackground)
            check("soloed",         a.soloed,         b.soloed)
            check("opacity",        a.opacity,        b.opacity)
            check("blendMode",      a.blendMode,      b.blendMode)
            check("isStrokeLayer",  a.isStrokeLayer,  b.isStrokeLayer)
            check("strokeSize",     a.strokeSize,     b.strokeSize)
            check("strokeColor",    a.strokeColor,    b.strokeColor)
            check("strokePosition", a.strokePosition, b.strokePosition)
            check("strokeOpacity",  a.strokeOpacity,  b.strokeOpacity)
            check("fillColor",      a.fillColor,      b.fillColor)
            check("passThrough",    a.passThrough,    b.passThrough)
        }
        return out
    }

    fun toUiState(layer: SnapshotLayer): PaintViewModel.LayerUiState =
        PaintViewModel.LayerUiState(
            index = layer.index,
            id = layer.id,
            name = layer.name,
            visible = layer.visible,
            locked = layer.locked,
            alphaLocked = layer.alphaLocked,
            isGroup = layer.isGroup,
            nodeType = layer.nodeType,
            depth = layer.depth,
            colorLabel = layer.colorLabel,
            clipped = layer.clipped,
            alphaInherited = layer.alphaInherited,
            isBackground = layer.isBackground,
            soloed = layer.soloed,
            opacity = layer.opacity,
            blendMode = layer.blendMode,
            isStrokeLayer = layer.isStrokeLayer,
            strokeSize = layer.strokeSize,
            strokeColor = layer.strokeColor,
            strokePosition = layer.strokePosition,
            strokeOpacity = layer.strokeOpacity,
            fillColor = layer.fillColor,
            passThrough = layer.passThrough,
        )

    /**
     * The plus after the count marks that diff may have cut the list at its limit. Each line is
     * logged on its own at warning level.
     */
    fun reportDiff(rev: Int, layers: Int, legacyUs: Long, snapshotUs: Long, diffs: List<String>) {
        if (diffs.isEmpty()) {
            Log.i(TAG, "rev=$rev layers=$layers equal (legacy=${legacyUs}us snapshot=${snapshotUs}us)")
        } else {
            Log.w(TAG, "rev=$rev layers=$layers DIFF ${diffs.size}+ " +
                    "(legacy=${legacyUs}us snapshot=${snapshotUs}us)")
            for (d in diffs) Log.w(TAG, "  $d")
        }
    }
}
