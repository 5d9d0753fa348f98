/*
 * Tracks the rectangles of UI panels, grouped by slot, so drawing code can clip around them and
 * test points, strokes and boxes against them. Callers get tokens from nextToken, then call update
 * and clear for each slot. Each change runs updateCurrentOwner, which picks the highest live
 * token, recomputes the tight union and the padded clip rect, and bumps version only when a
 * derived value moved. snapshot packs the padded clip rects of active slots and caches them by
 * version, while hitTest, intersects and evasion use the tight union. Evasion bits in evadedMask
 * are dropped when a slot's current owner changes or goes away, and every version bump invokes
 * onChanged.
 */
package com.ralvalor.paint.model

import kotlin.math.hypot

/**
 * UI occlusion tracker. Each [UiPanelSlot] is a single clip target that can
 * be held by up to [MAX_OWNERS_PER_SLOT] owners, each identified by a token.
 * A slot is active when any owner is live; its hit bounds are the union of
 * the live owners, and its clip bounds are that union expanded by the slot's
 * padding. The owner with the highest token is the slot's current owner.
 */
class UiPanelOcclusionTracker {

    /**
     * Tight union of the live owner rects for each slot, packed as left, top, right, bottom at
     * ordinal*4; all zeros while the slot has no owners.
     */
    private val slotBounds = FloatArray(UiPanelSlot.COUNT * 4)
    /**
     * The slotBounds union expanded by the slot's pads; only snapshot reads this array.
     */
    private val slotClipBounds = FloatArray(UiPanelSlot.COUNT * 4)
    /**
     * Pads are kept per slot, not per owner, so each valid update overwrites them with the latest
     * caller's values.
     */
    private val slotPadH = FloatArray(UiPanelSlot.COUNT)
    private val slotPadT = FloatArray(UiPanelSlot.COUNT)
    private val slotPadB = FloatArray(UiPanelSlot.COUNT)
    /**
     * Rect of the owner holding the highest token; bounds() and the left/top/right/bottom getters
     * return this, not the union.
     */
    private val currentOwnerBounds = FloatArray(UiPanelSlot.COUNT * 4)
    /**
     * 0 marks an inactive slot, and every active check in this class reads this array.
     */
    private val currentTokens = IntArray(UiPanelSlot.COUNT)
    /**
     * Only the first ownerCounts[i] entries are live; removeOwner keeps them packed and zeroes the
     * vacated tail.
     */
    private val ownerTokens = Array(UiPanelSlot.COUNT) { IntArray(MAX_OWNERS_PER_SLOT) }
    private val ownerBounds = Array(UiPanelSlot.COUNT) { FloatArray(MAX_OWNERS_PER_SLOT * 4) }
    private val ownerCounts = IntArray(UiPanelSlot.COUNT)
    /**
     * Starts at 1 so the first token handed out is not 0.
     */
    private var nextTokenId = 1
    /**
     * -1 differs from the initial version of 0, so the first snapshot call builds rather than
     * returning EMPTY from the cache.
     */
    private var cachedSnapshotVersion = -1
    private var cachedSnapshot: UiClipSnapshot = UiClipSnapshot.EMPTY

    /** Allocate an opaque registry owner token. Token 0 is always invalid. */
    fun nextToken(): Int {
        val token = nextTokenId
        // Wraps from Int.MAX_VALUE back to 1, skipping 0 and negative values.
        nextTokenId = if (nextTokenId == Int.MAX_VALUE) 1 else nextTokenId + 1
        return token
    }

    /**
     * Update one owner's bounds in a slot.
     * Non-finite or inverted rects clear that owner. Returns true when the
     * owner was added, its bounds changed, or it was removed.
     *
     * [padH]/[padT]/[padB] expand ONLY the derived clip rect; owner bounds,
     * slot bounds and hit-testing stay the tight rect.
     */
    fun update(
        slot: UiPanelSlot,
        ownerToken: Int,
        left: Float, top: Float, right: Float, bottom: Float,
        padH: Float = 0f, padT: Float = 0f, padB: Float = 0f
    ): Boolean {
        // Token 0 means "no owner" in currentTokens, so it is rejected before any lookup.
        if (ownerToken == 0) return false
        val i = slot.ordinal
        val tokens = ownerTokens[i]
        val bounds = ownerBounds[i]
        val count = ownerCounts[i]
        var ownerIndex = -1
        for (owner in 0 until count) {
            if (tokens[owner] == ownerToken) {
                ownerIndex = owner
                break
            }
        }
        // Example: left 10 and right 10 give a zero-width rect, which is invalid, so update acts
        // as clear for a known owner and returns false for an unknown one.
        val valid = left.isFinite() && top.isFinite() && right.isFinite() && bottom.isFinite() &&
            right > left && bottom > top
        if (!valid) {
            if (ownerIndex < 0) return false
            removeOwner(i, ownerIndex, ownerToken)
            return true
        }
        // Negative pads clamp to 0 and NaN or infinite pads become 0; e.g. padH -3 stores 0.
        val rimH = if (padH.isFinite()) padH.coerceAtLeast(0f) else 0f
        slotPadH[i] = rimH
        slotPadT[i] = if (padT.isFinite()) padT.coerceAtLeast(0f) else 0f
        slotPadB[i] = if (padB.isFinite()) padB.coerceAtLeast(0f) else 0f
        val targetOwner = if (ownerIndex >= 0) ownerIndex else {
            // While there is room, the new owner is appended at index count and the count grows.
            val target = if (count < MAX_OWNERS_PER_SLOT) {
                ownerCounts[i] = count + 1
                count
            } else {
                // Slot is full: evict the owner with the lowest (oldest) token.
                var eviction = 0
                // Example: tokens 5, 2, 9, 7 evict index 1 (token 2), whose token and bounds are
                // overwritten below.
                for (owner in 1 until count) {
                    if (tokens[owner] < tokens[eviction]) eviction = owner
                }
                eviction
            }
            tokens[target] = ownerToken
            target
        }
        // For an evicted or reused index this compares against the previous occupant's rect, but a
        // new owner returns true regardless.
        val base = targetOwner * 4
        val changed = bounds[base] != left ||
            bounds[base + 1] != top ||
            bounds[base + 2] != right ||
            bounds[base + 3] != bottom
        bounds[base] = left
        bounds[base + 1] = top
        bounds[base + 2] = right
        bounds[base + 3] = bottom
        // Runs even when the rect is unchanged, so a pad-only change still refreshes the clip rect
        // and can bump version.
        updateCurrentOwner(i)
        // The result reflects only membership and owner bounds; a pad change alone returns false.
        return ownerIndex < 0 || changed
    }

    /** Clear one owner only if it is still live in this exact slot. */
    fun clear(slot: UiPanelSlot, ownerToken: Int): Boolean {
        if (ownerToken == 0) return false
        val i = slot.ordinal
        val tokens = ownerTokens[i]
        val count = ownerCounts[i]
        var ownerIndex = -1
        for (owner in 0 until count) {
            if (tokens[owner] == ownerToken) {
                ownerIndex = owner
                break
            }
        }
        // False for tokens that are unknown, already cleared, evicted, or live in a different
        // slot.
        if (ownerIndex < 0) return false
        removeOwner(i, ownerIndex, ownerToken)
        return true
    }

    /** Remove one owner, moving the last owner into its place. */
    private fun removeOwner(slotOrdinal: Int, ownerIndex: Int, ownerToken: Int) {
        val tokens = ownerTokens[slotOrdinal]
        // After removal, count is both the new size and the index of the last previously live
        // owner.
        val count = ownerCounts[slotOrdinal] - 1
        // Clearing here covers a slot that becomes empty, which updateCurrentOwner's handoff check
        // skips. Removing the current owner always changes currentTokens, so the
        // updateCurrentOwner call below bumps version.
        if (currentTokens[slotOrdinal] == ownerToken) {
            evadedMask = evadedMask and SLOTS[slotOrdinal].bit.inv()
        }
        val bounds = ownerBounds[slotOrdinal]
        // Swap-remove loses owner order, which is harmless because the current owner is chosen by
        // token value, not position.
        if (ownerIndex != count) {
            tokens[ownerIndex] = tokens[count]
            val source = count * 4
            val target = ownerIndex * 4
            bounds[target] = bounds[source]
            bounds[target + 1] = bounds[source + 1]
            bounds[target + 2] = bounds[source + 2]
            bounds[target + 3] = bounds[source + 3]
        }
        tokens[count] = 0
        val tail = count * 4
        bounds[tail] = 0f
        bounds[tail + 1] = 0f
        bounds[tail + 2] = 0f
        bounds[tail + 3] = 0f
        ownerCounts[slotOrdinal] = count
        updateCurrentOwner(slotOrdinal)
    }

    /**
     * True exactly while at least one owner is live, since currentTokens is nonzero only when
     * ownerCounts is positive.
     */
    fun isActive(slot: UiPanelSlot): Boolean = currentTokens[slot.ordinal] != 0

    /** Live top owner for a slot, or 0 when inactive. */
    fun ownerToken(slot: UiPanelSlot): Int = currentTokens[slot.ordinal]

    fun activeCount(): Int {
        var count = 0
        for (index in SLOTS.indices) if (currentTokens[index] != 0) count++
        return count
    }

    /**
     * Copies the current owner's rect, not the union; returns false and leaves out untouched when
     * inactive.
     */
    fun bounds(slot: UiPanelSlot, out: FloatArray): Boolean {
        require(out.size >= 4) { "out must hold 4 floats" }
        val index = slot.ordinal
        if (currentTokens[index] == 0) return false
        val source = index * 4
        out[0] = currentOwnerBounds[source]
        out[1] = currentOwnerBounds[source + 1]
        out[2] = currentOwnerBounds[source + 2]
        out[3] = currentOwnerBounds[source + 3]
        return true
    }

    /**
     * These getters skip the active check and return 0 for an inactive slot, because
     * updateCurrentOwner zeroes its entries.
     */
    fun left(slot: UiPanelSlot): Float = currentOwnerBounds[slot.ordinal * 4]
    fun top(slot: UiPanelSlot): Float = currentOwnerBounds[slot.ordinal * 4 + 1]
    fun right(slot: UiPanelSlot): Float = currentOwnerBounds[slot.ordinal * 4 + 2]
    fun bottom(slot: UiPanelSlot): Float = currentOwnerBounds[slot.ordinal * 4 + 3]

    // ── UI-evasion flags ─────────────────────────────────────────────
    //
    // Bit mask of slots currently marked as evaded. A slot can only be
    // evaded while it is active; losing or changing its current owner
    // clears its bit.
    var evadedMask: Int = 0
        private set

    /**
     * Refuses inactive slots so the mask never gains bits for empty slots; returns whether the
     * mask changed.
     */
    fun setEvaded(slot: UiPanelSlot, evaded: Boolean): Boolean {
        if (!isActive(slot)) return false
        val before = evadedMask
        evadedMask = if (evaded) evadedMask or slot.bit else evadedMask and slot.bit.inv()
        val changed = before != evadedMask
        // Bump the version only when the mask actually changed.
        if (changed) bumpVersion()
        return changed
    }

    fun isEvaded(slot: UiPanelSlot): Boolean = (evadedMask and slot.bit) != 0

    /** Clear one slot's evasion. */
    fun clearEvasion(slot: UiPanelSlot) {
        val before = evadedMask
        evadedMask = evadedMask and slot.bit.inv()
        // Bump only when it actually changed (see setEvaded).
        if (before != evadedMask) bumpVersion()
    }

    /**
     * The early return avoids bumping version and calling onChanged when no bit was set.
     */
    fun clearAllEvasion() {
        if (evadedMask == 0) return
        evadedMask = 0
        bumpVersion()
    }

    /**
     * Evaluate AND apply evasion for one evadable slot against a stroke
     * bounding box ([left]..[right], [top]..[bottom]). Enters evasion when
     * the box comes within [enterRadiusPx] of the slot; once evaded, keeps
     * it evaded while the box is still within [exitRadiusPx], then releases
     * it. Pure geometry — no paint data involved.
     */
    fun evaluateSlotEvasion(
        slot: UiPanelSlot,
        left: Float, top: Float, right: Float, bottom: Float,
        enterRadiusPx: Float, exitRadiusPx: Float,
    ): Boolean {
        // Non-evadable or inactive slots are forced out of evasion, which bumps version only if
        // their bit was set.
        if (!slot.evadable || currentTokens[slot.ordinal] == 0) {
            setEvaded(slot, false)
            return false
        }
        // Distance is measured to the tight union of all owners, not to the padded clip rect or
        // only to the current owner.
        val idx = slot.ordinal * 4
        val distance = distanceBetweenRects(
            left, top, right, bottom,
            slotBounds[idx], slotBounds[idx + 1], slotBounds[idx + 2], slotBounds[idx + 3],
        )
        val wasEvaded = isEvaded(slot)
        // Hysteresis example with enter 20 and exit 40: a box 30 px away does not start evasion,
        // but it keeps an already evaded slot evaded; at 41 px the slot releases. The negated
        // comparison also keeps an evaded slot evaded when distance is NaN.
        val wantEvaded = distance <= enterRadiusPx || (wasEvaded && !(distance > exitRadiusPx))
        setEvaded(slot, wantEvaded)
        return wantEvaded
    }

    fun snapshot(): UiClipSnapshot {
        // Any bumpVersion call, including evasion-only changes, makes this cache miss.
        if (cachedSnapshotVersion == version) return cachedSnapshot
        var activeCount = 0
        for (index in SLOTS.indices) {
            if (currentTokens[index] != 0) activeCount++
        }
        if (activeCount == 0) {
            cachedSnapshotVersion = version
            cachedSnapshot = UiClipSnapshot.EMPTY
            return UiClipSnapshot.EMPTY
        }

        // Active slots are written in ordinal order, and slotOrdinals maps each packed rect back
        // to its slot.
        val bounds = FloatArray(activeCount * 4)
        val slotOrdinals = IntArray(activeCount)
        var write = 0
        for (slotIndex in SLOTS.indices) {
            if (currentTokens[slotIndex] == 0) continue
            val source = slotIndex * 4
            bounds[write * 4] = slotClipBounds[source]
            bounds[write * 4 + 1] = slotClipBounds[source + 1]
            bounds[write * 4 + 2] = slotClipBounds[source + 2]
            bounds[write * 4 + 3] = slotClipBounds[source + 3]
            slotOrdinals[write] = slotIndex
            write++
        }
        val snapshot = UiClipSnapshot.fromOwned(bounds, activeCount, slotOrdinals)
        cachedSnapshotVersion = version
        cachedSnapshot = snapshot
        return snapshot
    }

    /**
     * Edges are inclusive and the tight union is used, so padding never widens the hit area; a
     * point exactly on the right edge hits.
     */
    fun hitTest(x: Float, y: Float): Boolean {
        for (i in SLOTS.indices) {
            if (currentTokens[i] == 0) continue
            val idx = i * 4
            if (x in slotBounds[idx]..slotBounds[idx + 2] &&
                y in slotBounds[idx + 1]..slotBounds[idx + 3]) return true
        }
        return false
    }

    /**
     * Touching edges count; a box whose right equals a slot's left returns true.
     */
    fun intersects(left: Float, top: Float, right: Float, bottom: Float): Boolean {
        for (i in SLOTS.indices) {
            if (currentTokens[i] == 0) continue
            val idx = i * 4
            if (right >= slotBounds[idx] &&
                left <= slotBounds[idx + 2] &&
                bottom >= slotBounds[idx + 1] &&
                top <= slotBounds[idx + 3]) return true
        }
        return false
    }

    /**
     * nextTokenId is not reset, so tokens issued before reset stay distinct from later ones.
     * version bumps even when the tracker was already empty.
     */
    fun reset() {
        slotBounds.fill(0f)
        slotClipBounds.fill(0f)
        slotPadH.fill(0f)
        slotPadT.fill(0f)
        slotPadB.fill(0f)
        currentOwnerBounds.fill(0f)
        currentTokens.fill(0)
        for (index in SLOTS.indices) {
            ownerTokens[index].fill(0)
            ownerBounds[index].fill(0f)
        }
        ownerCounts.fill(0)
        evadedMask = 0
        bumpVersion()
    }

    /** Resolve the newest owner in the bounded window and refresh union bounds. */
    private fun updateCurrentOwner(slotOrdinal: Int) {
        val tokens = ownerTokens[slotOrdinal]
        val count = ownerCounts[slotOrdinal]
        val previousToken = currentTokens[slotOrdinal]
        val base = slotOrdinal * 4
        val oldSlotLeft = slotBounds[base]
        val oldSlotTop = slotBounds[base + 1]
        val oldSlotRight = slotBounds[base + 2]
        val oldSlotBottom = slotBounds[base + 3]
        val oldClipLeft = slotClipBounds[base]
        val oldClipTop = slotClipBounds[base + 1]
        val oldClipRight = slotClipBounds[base + 2]
        val oldClipBottom = slotClipBounds[base + 3]
        val oldOwnerLeft = currentOwnerBounds[base]
        val oldOwnerTop = currentOwnerBounds[base + 1]
        val oldOwnerRight = currentOwnerBounds[base + 2]
        val oldOwnerBottom = currentOwnerBounds[base + 3]
        if (count == 0) {
            currentTokens[slotOrdinal] = 0
            currentOwnerBounds[base] = 0f
            currentOwnerBounds[base + 1] = 0f
            currentOwnerBounds[base + 2] = 0f
            currentOwnerBounds[base + 3] = 0f
            slotBounds[base] = 0f
            slotBounds[base + 1] = 0f
            slotBounds[base + 2] = 0f
            slotBounds[base + 3] = 0f
            slotClipBounds[base] = 0f
            slotClipBounds[base + 1] = 0f
            slotClipBounds[base + 2] = 0f
            slotClipBounds[base + 3] = 0f
        } else {
            // The highest token value becomes the current owner.
            var newestIndex = 0
            for (owner in 1 until count) {
                if (tokens[owner] > tokens[newestIndex]) newestIndex = owner
            }
            currentTokens[slotOrdinal] = tokens[newestIndex]
            val ownerBase = newestIndex * 4
            val bounds = ownerBounds[slotOrdinal]
            currentOwnerBounds[base] = bounds[ownerBase]
            currentOwnerBounds[base + 1] = bounds[ownerBase + 1]
            currentOwnerBounds[base + 2] = bounds[ownerBase + 2]
            currentOwnerBounds[base + 3] = bounds[ownerBase + 3]

            // Example: owners (0,0,10,10) and (5,-2,20,8) give slot bounds (0,-2,20,10); with padH
            // 4, padT 1 and padB 2 the clip rect is (-4,-3,24,12).
            var minimumLeft = bounds[0]
            var minimumTop = bounds[1]
            var maximumRight = bounds[2]
            var maximumBottom = bounds[3]
            for (owner in 1 until count) {
                val source = owner * 4
                if (bounds[source] < minimumLeft) minimumLeft = bounds[source]
                if (bounds[source + 1] < minimumTop) minimumTop = bounds[source + 1]
                if (bounds[source + 2] > maximumRight) maximumRight = bounds[source + 2]
                if (bounds[source + 3] > maximumBottom) maximumBottom = bounds[source + 3]
            }
            slotBounds[base] = minimumLeft
            slotBounds[base + 1] = minimumTop
            slotBounds[base + 2] = maximumRight
            slotBounds[base + 3] = maximumBottom
            val padh = slotPadH[slotOrdinal]
            val padt = slotPadT[slotOrdinal]
            val padb = slotPadB[slotOrdinal]
            slotClipBounds[base] = minimumLeft - padh
            slotClipBounds[base + 1] = minimumTop - padt
            slotClipBounds[base + 2] = maximumRight + padh
            slotClipBounds[base + 3] = maximumBottom + padb
        }
        val currentToken = currentTokens[slotOrdinal]
        // Only a handoff between two nonzero tokens clears the bit here; a slot that goes empty is
        // handled in removeOwner.
        if (previousToken != 0 && currentToken != 0 && previousToken != currentToken) {
            // A different owner took over the slot: it does not inherit the evasion.
            evadedMask = evadedMask and SLOTS[slotOrdinal].bit.inv()
        }
        val changed = previousToken != currentTokens[slotOrdinal] ||
            oldSlotLeft != slotBounds[base] ||
            oldSlotTop != slotBounds[base + 1] ||
            oldSlotRight != slotBounds[base + 2] ||
            oldSlotBottom != slotBounds[base + 3] ||
            oldClipLeft != slotClipBounds[base] ||
            oldClipTop != slotClipBounds[base + 1] ||
            oldClipRight != slotClipBounds[base + 2] ||
            oldClipBottom != slotClipBounds[base + 3] ||
            oldOwnerLeft != currentOwnerBounds[base] ||
            oldOwnerTop != currentOwnerBounds[base + 1] ||
            oldOwnerRight != currentOwnerBounds[base + 2] ||
            oldOwnerBottom != currentOwnerBounds[base + 3]
        if (changed) bumpVersion()
    }

    /**
     * onChanged runs synchronously, inside whichever mutator triggered the bump.
     */
    private fun bumpVersion() {
        version++
        onChanged?.invoke()
    }

    private fun distanceBetweenRects(
        aLeft: Float, aTop: Float, aRight: Float, aBottom: Float,
        bLeft: Float, bTop: Float, bRight: Float, bBottom: Float,
    ): Float {
        // Per-axis gap, which is 0 when the ranges overlap or touch.
        val dx = when {
            aRight < bLeft -> bLeft - aRight
            bRight < aLeft -> aLeft - bRight
            else -> 0f
        }
        val dy = when {
            aBottom < bTop -> bTop - aBottom
            bBottom < aTop -> aTop - bBottom
            else -> 0f
        }
        // Example: a (0,0,10,10) and b (13,14,20,20) give dx 3, dy 4 and distance 5, while
        // overlapping rects give 0.
        return when {
            dx == 0f -> dy
            dy == 0f -> dx
            else -> hypot(dx.toDouble(), dy.toDouble()).toFloat()
        }
    }

    /**
     * Incremented on every bumpVersion; snapshot compares its cache against it.
     */
    var version: Int = 0
        private set

    /** Called whenever version changes. */
    var onChanged: (() -> Unit)? = null

    private companion object {
        /**
         * Entries kept in an array so loops can index by ordinal and read each slot's bit.
         */
        val SLOTS = UiPanelSlot.entries.toTypedArray()

        /** Owner capacity of each slot. */
        const val MAX_OWNERS_PER_SLOT = 4
    }
}
