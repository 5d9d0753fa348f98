package com.ralvalor.paint.model

/**
 * tile 변경 한 건 = 그 tile 에 dab 이 찍힌 union bbox. Int 4개라서 per-tile 링 [HISTORY] 개
 * + per-tile version 형태로 보관한다. per-tile 링은 [HISTORY] 개 버전의 bbox 를 보존해
 * reader 가 몇 버전 뒤처져 있어도 rect 갱신으로 수렴한다.
 * 가장 오래된 버전을 잃은 reader 만 DELTA_FULL(full 복귀).
 * 배열 크기 = tile 수 → 재할당은 [reset] 때만.
 */
internal class TileDeltaLedger(private val tagCapacity: Int = 128) {

    companion object {
        const val DELTA_NONE = 0
        const val DELTA_RECT = 1
        const val DELTA_FULL = 2
        const val HISTORY = 8
    }

    private var versions = LongArray(0)
    private var tileCount = 0
    private var boxes = IntArray(0)
    private var boxVer = LongArray(0)

    // 소비자별 매핑 태그 링: 임의 key(identity 비교) → (tile idx, 그 소비자 시점 tile version).
    private val tagKeys = arrayOfNulls<Any>(tagCapacity)
    private val tagIdx = IntArray(tagCapacity)
    private val tagVer = LongArray(tagCapacity)
    private var tagCursor = 0

    /** 재설정 — 모든 version 0, 모든 태그 무효화. */
    fun reset(count: Int) {
        tileCount = count
        versions = LongArray(count)
        boxes = IntArray(count * HISTORY * 4)
        // Versions start at 1 on the first write, so -1 marks a slot that matches no version.
        boxVer = LongArray(count * HISTORY) { -1L }
        clearTags()
    }

    /** 태그 전부 무효화(version 은 유지). */
    fun clearTags() {
        tagKeys.fill(null)
        tagCursor = 0
    }

    fun version(idx: Int): Long = if (idx in 0 until tileCount) versions[idx] else -1L

    /** union bbox(좌표는 tile-local) 를 링에 기록, 새 version 값을 반환. */
    fun recordWrite(idx: Int, l: Int, t: Int, r: Int, b: Int): Long {
        if (idx !in 0 until tileCount) return -1L
        val v = versions[idx] + 1
        versions[idx] = v
        // Slot is v mod HISTORY, so v=9 with HISTORY 8 lands in slot 1 and overwrites version 1;
        // boxVer records which version owns the slot.
        val e = idx * HISTORY + (v % HISTORY).toInt()
        boxVer[e] = v
        val b4 = e * 4
        boxes[b4] = l; boxes[b4 + 1] = t; boxes[b4 + 2] = r; boxes[b4 + 3] = b
        return v
    }

    /**
     * v_since 시점의 tile 상태에서 현재(version 스냅샷 v_now)까지 달라진 부분.
     * v_since == v_now → DELTA_NONE, 링에 [v_since+1..v_now] 가 전부 생존하면 → DELTA_RECT
     * (out = 합집합 bbox), 하나라도 밀려났으면 → DELTA_FULL(caller 가 tile 전체로 취급).
     * out[IntArray(4)] = l,t,r,b (tile-local).
     */
    fun deltaSince(idx: Int, since: Long, out: IntArray): Int {
        if (idx !in 0 until tileCount || since < 0) return DELTA_FULL
        val now = versions[idx]
        if (since > now) return DELTA_FULL
        if (since == now) return DELTA_NONE
        // With since=2 and now=11 the gap is 9, more than the ring keeps, so the older boxes are
        // already overwritten.
        if (now - since > HISTORY) return DELTA_FULL  // 링보다 많이 뒤처짐 → 보수적 full
        var l = Int.MAX_VALUE
        var t = Int.MAX_VALUE
        var r = Int.MIN_VALUE
        var b = Int.MIN_VALUE
        var v = since + 1
        while (v <= now) {
            val e = idx * HISTORY + (v % HISTORY).toInt()
            // Each version from since+1 to now must still own its slot; otherwise the union would
            // miss a write.
            if (boxVer[e] != v) return DELTA_FULL  // 안전: 요청한 버전이 이미 교체됨 → full
            val b4 = e * 4
            if (boxes[b4] < l) l = boxes[b4]
            if (boxes[b4 + 1] < t) t = boxes[b4 + 1]
            if (boxes[b4 + 2] > r) r = boxes[b4 + 2]
            if (boxes[b4 + 3] > b) b = boxes[b4 + 3]
            v++
        }
        // since==now 초반에 이미 반환됐으므로 여기서 box 는 최소 1개 → l/r/t/b 초기값(MAX/MIN) 가 실값으로 치환됨.
        if (l >= r || t >= b) return DELTA_NONE  // 합집합 면적이 0 인 경우
        out[0] = l; out[1] = t; out[2] = r; out[3] = b
        return DELTA_RECT
    }

    /** key 의 매핑 기록: 이 tile idx 가 version ver 일 때 key 가 가리키던 대상. */
    fun tagBitmap(key: Any, idx: Int, ver: Long) {
        // 같은 key 의 중복 엔트리는 최신 것만 남긴다.
        removeTag(key)
        // A negative ver, such as version() for an out-of-range idx, only clears the key's old
        // tag.
        if (ver < 0) return
        tagKeys[tagCursor] = key
        tagIdx[tagCursor] = idx
        tagVer[tagCursor] = ver
        // The cursor wraps and overwrites the oldest tag even if it is live; that key then reads
        // as untagged.
        tagCursor = (tagCursor + 1) % tagCapacity
    }

    fun hasTagFor(key: Any, idx: Int): Boolean {
        var i = 0
        while (i < tagCapacity) {
            if (tagKeys[i] === key) return tagIdx[i] == idx
            i++
        }
        return false
    }

    /** key 의 태그를 소비하고, 그 태그의 tile 이 idx 였을 때만 version 반환. 아니면 -1. */
    fun takeTag(key: Any, idx: Int): Long {
        var i = 0
        while (i < tagCapacity) {
            if (tagKeys[i] === key) {
                // The tag is consumed even when idx does not match.
                tagKeys[i] = null
                return if (tagIdx[i] == idx) tagVer[i] else -1L
            }
            i++
        }
        return -1L
    }

    fun removeTag(key: Any) {
        var i = 0
        while (i < tagCapacity) {
            if (tagKeys[i] === key) tagKeys[i] = null
            i++
        }
    }
}
