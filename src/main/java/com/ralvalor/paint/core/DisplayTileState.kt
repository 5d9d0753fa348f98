/*
 * Manages the life cycle of a screen tile grid and a pool of reusable bitmaps. A new grid is built
 * in staging by beginStaging, and publishStaging swaps it into published and advances generation.
 * Retired bitmaps enter cooling stage 0 and move one stage per promoteCooledSpares call, so they
 * reach spareReady on the third call. obtainSpare takes from spareReady, preferring a bitmap the
 * deltaLedger has tagged for the requested index, and allocates only when none fits. A pair of
 * discard counters makes drawable() return null until every requested discard has been handled.
 */
package com.ralvalor.paint.core

import android.graphics.Bitmap
import com.ralvalor.paint.model.DisplayTileGrid
import com.ralvalor.paint.model.TileDeltaLedger
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.collections.ArrayDeque

/** 画面タイルの世代管理・ステージング/公開・スペア備蓄・遅延回収。 */
internal class DisplayTileState {
        @Volatile
        var published: PublishedTiles? = null
            private set

        /** 描きかけのタイル群（publishStaging で公開される）。 */
        var staging: PublishedTiles? = null
            private set

        /** published/staging が入れ替わるたびに進む世代番号。 */
        @Volatile
        var generation = 0
            private set

        /**
         * This class only resets the counter, in clear().
         */
        var consecutiveRetryFailures = 0

    // ── スペアタイル備蓄（再利用プール）──
        /** 再利用可能な旧ビットマップ。全インデックス共用。 */
        val spareReady = ArrayDeque<Bitmap>()
        /** 遅延プール。退役したビットマップは 3 段階をプロモートしてから
         *  spareReady に回る。容量超過分はタグを外してプールから外す。 */
        val spareCoolingStage0 = ArrayList<Bitmap>(SPARE_CAP)
        val spareCoolingStage1 = ArrayList<Bitmap>(SPARE_CAP)
        val spareCoolingStage2 = ArrayList<Bitmap>(SPARE_CAP)
        val deltaLedger = TileDeltaLedger()
        /**
         * Read right after obtainSpare: it is the ledger's version for a reused bitmap, and stays
         * -1 for a fresh allocation.
         */
        var obtainedSpareVersion = -1L
            private set
        var needsFullWrite = BooleanArray(0)
            private set
        var touched = BooleanArray(0)
            private set
        var hitList = IntArray(0)
            private set
        /**
         * Sized to twice tileCount by beginStaging, while the three arrays above get exactly
         * tileCount entries.
         */
        var hitScratch = IntArray(0)
            private set
        /** ダーティ矩形（DIRTY_CAP 個 × 4 値）。 */
        val dirtyRects = IntArray(DIRTY_CAP * 4)
        val written = IntArray(4)

        /** 画面タイル用のスナップショット 3 枚ローテーション。 */
        private val snapshots = arrayOfNulls<Bitmap>(3)
        /**
         * Starts at 0 and is advanced before use, so the slots are filled in the order 1, 2, 0.
         */
        private var snapshotIndex = 0

        /** 直近のスナップショット時刻（ms）。 */
        var lastSnapshotMs = 0L

        val hasAnyGrid: Boolean get() = published != null || staging != null

        @Volatile private var discardRequested = 0
        @Volatile private var discardHandled = 0

        /**
         * Returns the new request number, which the handler passes back to markDiscardHandled.
         */
        fun requestDiscard(): Int {
            discardRequested += 1
            return discardRequested
        }

        fun markDiscardHandled(gen: Int) {
            // Compares by subtraction so stale numbers are ignored even across Int wraparound.
            // Example: requested 3, handled 1; markDiscardHandled(2) sets 2, and drawable() stays
            // null until 3 arrives.
            if (gen - discardHandled > 0) discardHandled = gen
        }

        /** 破棄要求が処理済みで、公開済みの grid が空でないときだけ返す。 */
        fun drawable(): PublishedTiles? {
            if (discardHandled != discardRequested) return null
            return published?.takeUnless { it.grid.isEmpty }
        }

        /** 新しい grid のステージング。全タイルを全面書き対象にし、
         *  スペア備蓄を破棄する。 */
        fun beginStaging(grid: DisplayTileGrid, tiles: AtomicReferenceArray<Bitmap?>) {
            val total = grid.tileCount
            staging = PublishedTiles(grid, tiles)
            // Every tile of a new grid starts out needing a full write.
            needsFullWrite = BooleanArray(total) { true }
            touched = BooleanArray(total)
            hitList = IntArray(total)
            hitScratch = IntArray(total * 2)
            // A new grid invalidates every slot's tag version.
            deltaLedger.reset(total)
            // The ledger was just reset, so pooled bitmaps are dropped without removing their tags
            // one by one.
            spareReady.clear()
            spareCoolingStage0.clear()
            spareCoolingStage1.clear()
            spareCoolingStage2.clear()
        }

        /** ステージングを公開する（generation を進める）。 */
        fun publishStaging() {
            // With no staging, nothing is published and generation does not move.
            val stagingRef = staging ?: return
            published = stagingRef
            staging = null
            generation++
        }

        /** 描きかけのステージングを破棄する（公開済みの表示は変えない）。 */
        fun dropStaging() {
            staging = null
        }

        /** 破棄。公開済み・ステージングの参照と配列、スペア備蓄、スナップショットを捨てる。 */
        fun clear() {
            // Setting published/staging to null also advances generation.
            if (published != null || staging != null) generation++
            published = null
            staging = null
            needsFullWrite = BooleanArray(0)
            touched = BooleanArray(0)
            hitList = IntArray(0)
            hitScratch = IntArray(0)
            deltaLedger.reset(0)
            spareReady.clear()
            spareCoolingStage0.clear()
            spareCoolingStage1.clear()
            spareCoolingStage2.clear()
            snapshots.fill(null)
            consecutiveRetryFailures = 0
            // dirtyRects/written は int 配列で対象ビットマップを握らないのでクリア不要
        }

        /** 最古の cooling 段を spareReady に移し（容量超過・リサイクル済みはタグを外して捨てる）、
         *  残りを 1 段進める。 */
        fun promoteCooledSpares() {
            // Bitmaps past SPARE_CAP or already recycled lose their tag. Example: spareReady holds
            // 23 and stage 2 holds 3, so one is added and two are untagged.
            if (spareCoolingStage2.isNotEmpty()) {
                for (b in spareCoolingStage2) {
                    if (spareReady.size < SPARE_CAP && !b.isRecycled) spareReady.addLast(b)
                    else deltaLedger.removeTag(b)
                }
                spareCoolingStage2.clear()
            }
            // Oldest stages shift first; in the reverse order, stage 0 would reach spareReady in a
            // single call.
            if (spareCoolingStage1.isNotEmpty()) {
                spareCoolingStage2.addAll(spareCoolingStage1)
                spareCoolingStage1.clear()
            }
            if (spareCoolingStage0.isNotEmpty()) {
                spareCoolingStage1.addAll(spareCoolingStage0)
                spareCoolingStage0.clear()
            }
        }

        /** 遅延回収: 旧タイルを cooling の最初の段に積む。 */
        fun retireToCooling(b: Bitmap) {
            if (!b.isRecycled) spareCoolingStage0.add(b) else deltaLedger.removeTag(b)
        }

        /**
         * Unlike retireToCooling, this tags the bitmap with its tile index and version before
         * queuing it.
         */
        fun retireTileToCooling(b: Bitmap, idx: Int, ver: Long) {
            if (b.isRecycled) deltaLedger.removeTag(b)
            else {
                deltaLedger.tagBitmap(b, idx, ver)
                spareCoolingStage0.add(b)
            }
        }

        /** スペア確保: 指定サイズの再利用タイルを返す（idx のタグを持つものを優先）。
         *  無ければ新規確保し、OOM なら null を返す。 */
        fun obtainSpare(w: Int, h: Int, idx: Int = -1): Bitmap? {
            obtainedSpareVersion = -1L
            var match = -1
            // The first bitmap with the right size is kept as a fallback, and one tagged for idx
            // wins at once. With idx of -1, the tag test is skipped.
            for (i in spareReady.indices) {
                val candidate = spareReady[i]
                if (candidate.isRecycled || candidate.width != w || candidate.height != h) continue
                if (idx >= 0 && deltaLedger.hasTagFor(candidate, idx)) { match = i; break }
                if (match < 0) match = i
            }
            if (match >= 0) {
                val spare = spareReady.removeAt(match)
                obtainedSpareVersion = deltaLedger.takeTag(spare, idx)
                return spare
            }
            // On OutOfMemoryError the caller gets null and must cope without a spare.
            return try { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) }
            catch (_: OutOfMemoryError) { null }
        }

        /** 3 枚ローテーションの次のスナップショット先。サイズが合わなければ新規確保し、
         *  OOM なら null。 */
        fun nextSnapshotTarget(w: Int, h: Int): Bitmap? {
            snapshotIndex = (snapshotIndex + 1) % snapshots.size
            val cur = snapshots[snapshotIndex]
            // A slot whose bitmap has the right size is reused in place; otherwise the slot is
            // overwritten, and this method does not recycle the old bitmap.
            if (cur != null && !cur.isRecycled && cur.width == w && cur.height == h) return cur
            val fresh = try { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) }
            catch (_: OutOfMemoryError) { null }
            snapshots[snapshotIndex] = fresh
            return fresh
        }

        companion object {
            /**
             * dirtyRects is therefore 32 ints, four per rectangle.
             */
            const val DIRTY_CAP = 8
            const val SNAPSHOT_MIN_MS = 80L
            const val SPARE_CAP = 24
        }

}
