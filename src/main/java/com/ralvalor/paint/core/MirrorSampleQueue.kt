package com.ralvalor.paint.core

/**
 * Lossless FIFO of mirror stamp samples — one lane per symmetry branch, guarded by its own
 * lock. Samples are never evicted: a push into a full lane is rejected and counted in
 * [droppedCount].
 */
class MirrorSampleQueue(val branchCount: Int, val capacity: Int, val stride: Int = 7) {

    // Layout: coords[branch][slot * stride ...].
    private val coords = FloatArray(branchCount * capacity * stride)
    /**
     * Slot i of a lane sits at index branch * capacity + i here. Its coordinates start at that
     * index times stride in coords.
     */
    private val seqs = IntArray(capacity * branchCount)
    private val counts = IntArray(branchCount)

    // Number of samples rejected because their lane was full.
    @Volatile
    var droppedCount: Long = 0
        private set

    @Synchronized
    fun push(branch: Int, seq: Int, sample: FloatArray, offset: Int = 0): Boolean {
        // An out-of-range branch is rejected without being counted in droppedCount.
        if (branch !in 0 until branchCount) return false
        val count = counts[branch]
        if (count >= capacity) {
            droppedCount += 1
            return false
        }
        // sample needs at least offset + stride floats. With capacity 4, stride 7, branch 1 and
        // count 2, the copy starts at (4 + 2) * 7 = 42.
        System.arraycopy(sample, offset, coords, (branch * capacity + count) * stride, stride)
        seqs[branch * capacity + count] = seq
        counts[branch] = count + 1
        return true
    }

    /**
     * Remove and return all of [branch]'s samples carrying [seq], in FIFO order,
     * compacting later-seq samples forward (their relative order preserved); samples of
     * older seqs are discarded. Returns null when no sample carries [seq].
     */
    @Synchronized
    fun take(branch: Int, seq: Int, reuse: FloatArray?): FloatArray? {
        if (branch !in 0 until branchCount) return null
        val count = counts[branch]
        // When nothing matches, take still discards older-seq samples before returning null.
        if (count == 0) return null
        val base = branch * capacity
        var matching = 0
        for (slot in 0 until count) {
            if (seqs[base + slot] == seq) matching++
        }
        var out: FloatArray? = null
        if (matching > 0) {
            // reuse is used only when its size is exactly matching * stride, so the result always
            // holds exactly the matching samples.
            out = if (reuse != null && reuse.size == matching * stride) reuse
            else FloatArray(matching * stride)
        }
        var write = 0
        var read = 0
        var out_offset = 0
        while (read < count) {
            val s = seqs[base + read]
            if (s == seq) {
                // out is non-null here because matching > 0 whenever some slot carries seq.
                System.arraycopy(coords, (base + read) * stride, out!!, out_offset * stride, stride)
                out_offset++
            } else if (s > seq) {
                if (write != read) {
                    System.arraycopy(
                        coords, (base + read) * stride,
                        coords, (base + write) * stride, stride
                    )
                    seqs[base + write] = s
                }
                write++
            }
            // s < seq: stale, discarded
            read++
        }
        counts[branch] = write
        return out
    }

    /** Discard every sample with a seq at or below [seq] across all lanes. */
    @Synchronized
    fun discardUpTo(seq: Int) {
        for (branch in 0 until branchCount) {
            val count = counts[branch]
            val base = branch * capacity
            var write = 0
            for (slot in 0 until count) {
                val s = seqs[base + slot]
                if (s > seq) {
                    if (write != slot) {
                        System.arraycopy(
                            coords, (base + slot) * stride,
                            coords, (base + write) * stride, stride
                        )
                        seqs[base + write] = s
                    }
                    write++
                }
            }
            counts[branch] = write
        }
    }

    @Synchronized
    fun clear() {
        // Only the counts are reset. Old floats stay until overwritten, and droppedCount keeps its
        // total.
        for (b in 0 until branchCount) counts[b] = 0
    }

    @Synchronized
    fun size(branch: Int): Int = if (branch in 0 until branchCount) counts[branch] else 0
}
