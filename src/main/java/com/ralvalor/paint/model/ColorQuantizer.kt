/*
 * Builds a colour palette from ARGB pixels by median cut. It samples the pixels, drops mostly
 * transparent ones, and puts the rest in one box. The box with the most pixels is split at its
 * median along its widest channel, again and again, until the box count reaches targetCount or no
 * box can be split. Each box is averaged, near-duplicate averages are dropped, and the result is
 * sorted by hue and formatted as hex. A VBox's bounds, and so its volume, hold only after
 * updateBounds runs on it.
 */
package com.ralvalor.paint.model

import java.util.PriorityQueue

/**
 * Extracts a dominant color palette from pixel data using a median-cut algorithm.
 * Returns up to [targetCount] hex color strings sorted by hue, then luminance.
 */
object ColorQuantizer {

    fun extractPalette(pixels: IntArray, targetCount: Int = 30): List<String> {
        // Downsample for performance
        val step = maxOf(1, pixels.size / 10_000)
        // Samples at most about 10,000 pixels. For example, 25,000 pixels give a step of 2, so
        // about 12,500 pixels are sampled.
        val samples = pixels.indices step step
        val colors = samples.mapNotNull { i ->
            val argb = pixels[i]
            // Pixels with alpha below 64 are skipped. If every sample is skipped, the result is an
            // empty list.
            if ((argb ushr 24) < 64) null
            else argb and 0x00FFFFFF // strip alpha
        }

        if (colors.isEmpty()) return emptyList()

        // Build initial cube
        val cube = VBox(0, 255, 0, 255, 0, 255, colors.toMutableList()).apply { updateBounds() }
        // The comparator reverses count order, so poll always returns the box holding the most
        // pixels.
        val pq = PriorityQueue(targetCount) { a: VBox, b: VBox -> b.count.compareTo(a.count) }
        pq.add(cube)
        val done = mutableListOf<VBox>()

        // Both queued and set-aside boxes count toward targetCount, so the final list never holds
        // more than targetCount colours.
        while (pq.size + done.size < targetCount) {
            val bucket = pq.poll() ?: break
            // A box that can't be split is set aside so its colour is kept, and splitting
            // continues with the remaining boxes.
            if (bucket.count <= 1 || bucket.volume <= 1) {
                done.add(bucket)
                continue
            }

            val rRange = bucket.rMax - bucket.rMin
            val gRange = bucket.gMax - bucket.gMin
            val bRange = bucket.bMax - bucket.bMin
            val maxRange = maxOf(rRange, gRange, bRange)

            // Sort along the widest axis
            val sorted = bucket.pixels.map { argb ->
                val r = (argb shr 16) and 0xFF
                val g = (argb shr 8) and 0xFF
                val b = argb and 0xFF
                intArrayOf(r, g, b, argb)
            }
            // When channel ranges tie, red wins over green, and green wins over blue.
            val sortedByAxis = when (maxRange) {
                rRange -> sorted.sortedBy { it[0] }
                gRange -> sorted.sortedBy { it[1] }
                else   -> sorted.sortedBy { it[2] }
            }

            // A box that reaches this point holds at least 2 pixels, so both halves are non-empty.
            // For example, 5 pixels split into 2 on the left and 3 on the right.
            val median = sortedByAxis.size / 2
            // The full-range bounds given here are only placeholders until updateBounds narrows
            // them to the pixels in the half.
            val left = VBox(0, 255, 0, 255, 0, 255, sortedByAxis.subList(0, median).map { it[3] }.toMutableList())
            left.updateBounds()
            val right = VBox(0, 255, 0, 255, 0, 255, sortedByAxis.subList(median, sortedByAxis.size).map { it[3] }.toMutableList())
            right.updateBounds()

            pq.add(left)
            pq.add(right)
        }

        // Extract average color from each bucket
        val averageColors = (pq + done).map { it.averageColor() }

        // Filter perceptually too-similar colors using squared Euclidean RGB distance
        val distinct = mutableListOf<Int>()
        for (candidate in averageColors) {
            val cr = (candidate shr 16) and 0xFF
            val cg = (candidate shr 8) and 0xFF
            val cb = candidate and 0xFF
            val tooClose = distinct.any { existing ->
                val er = (existing shr 16) and 0xFF
                val eg = (existing shr 8) and 0xFF
                val eb = existing and 0xFF
                val dr = cr - er; val dg = cg - eg; val db = cb - eb
                // A squared distance under 220 is about 14.8 RGB units. Colours earlier in the
                // list win, and that order comes from the heap's iteration, not from pixel count.
                dr * dr + dg * dg + db * db < 220
            }
            if (!tooClose) distinct.add(candidate)
        }

        // Sort by hue + perceptual luminance
        return distinct.sortedBy { cb ->
            val r = ((cb shr 16) and 0xFF) / 255f
            val g = ((cb shr 8) and 0xFF) / 255f
            val b = (cb and 0xFF) / 255f
            // Simple HSL-based sort:  hue then luminance
            val cMax = maxOf(r, g, b)
            val cMin = minOf(r, g, b)
            val delta = cMax - cMin
            // Greys, which have almost no chroma, get hue 0.
            val hue = if (delta <= 0.0001f) 0f else when (cMax) {
                // Kotlin's % keeps the sign of the operand, so this can be negative. The line that
                // follows wraps it into 0 to 360.
                r -> ((g - b) / delta) % 6
                g -> (b - r) / delta + 2
                else -> (r - g) / delta + 4
            } * 60f
            val hue2 = if (hue < 0) hue + 360f else hue
            val luminance = 0.299f * r + 0.587f * g + 0.114f * b
            // Hue times 10 spans 0 to 3600 while luminance stays within 0 to 1, so luminance only
            // orders colours of nearly equal hue.
            hue2 * 10 + luminance  // hue group dominant, luminance refines
        }.map { String.format("#%06X", it and 0x00FFFFFF) }
    }

    // Internal box class
    private data class VBox(
        var rMin: Int, var rMax: Int,
        var gMin: Int, var gMax: Int,
        var bMin: Int, var bMax: Int,
        val pixels: MutableList<Int>
    ) {
        /**
         * A box holding a single colour has volume 1, so it is never split.
         */
        val volume: Int get() = (rMax - rMin + 1) * (gMax - gMin + 1) * (bMax - bMin + 1)
        val count: Int get() = pixels.size

        fun updateBounds() {
            // An empty box keeps its previous bounds.
            if (pixels.isEmpty()) return
            rMin = 255; rMax = 0; gMin = 255; gMax = 0; bMin = 255; bMax = 0
            for (argb in pixels) {
                val r = (argb shr 16) and 0xFF
                val g = (argb shr 8) and 0xFF
                val b = argb and 0xFF
                if (r < rMin) rMin = r; if (r > rMax) rMax = r
                if (g < gMin) gMin = g; if (g > gMax) gMax = g
                if (b < bMin) bMin = b; if (b > bMax) bMax = b
            }
        }

        fun averageColor(): Int {
            if (pixels.isEmpty()) return 0
            var rSum = 0L; var gSum = 0L; var bSum = 0L
            for (argb in pixels) {
                rSum += (argb shr 16) and 0xFF
                gSum += (argb shr 8) and 0xFF
                bSum += argb and 0xFF
            }
            val n = pixels.size
            // Long sums avoid overflow. Integer division rounds each channel down.
            return ((rSum / n).toInt() shl 16) or ((gSum / n).toInt() shl 8) or (bSum / n).toInt()
        }
    }
}
