package com.ralvalor.paint.model

/**
 * Bounded pool of reusable float buffers for liquify GPU batches. Each dab takes 6 floats;
 * a captured buffer may be longer than the copied data.
 */
class LiquifyDabBuffers {
    /**
     * Each pooled array holds 384 floats, which is 64 dabs.
     */
    private val free = ArrayDeque<FloatArray>().apply { repeat(4) { addLast(FloatArray(384)) } }

    @Synchronized
    fun capture(source: FloatArray, count: Int): FloatArray {
        // count must cover whole dabs inside source. Zero gives an empty copy.
        require(count in 0..(source.size / 6))
        val size = count * 6
        val buffer = if (free.isEmpty()) FloatArray(size) else free.removeFirst()
        // A pooled array too short for this batch is dropped, and a fresh exact-size array is used
        // instead.
        val stable = if (buffer.size < size) FloatArray(size) else buffer
        source.copyInto(stable, 0, 0, size)
        return stable
    }

    @Synchronized
    fun release(batch: FloatArray) {
        // The pool keeps at most 8 arrays. Releases beyond that are left for garbage collection.
        if (free.size < 8) free.addLast(batch)
    }
}
