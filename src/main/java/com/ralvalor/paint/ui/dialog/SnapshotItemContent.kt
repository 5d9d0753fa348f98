/*
 * Draws one row of the auto-save list: invoke looks up the snapshot at index and hands it to
 * SnapshotCard. Clicking only records it in pendingRestoreSnapshot, while deleting removes it
 * through AutoSaveHistoryManager and then refreshes snapshots.
 */
package com.ralvalor.paint.ui.dialog

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralvalor.paint.core.AutoSaveHistoryManager
import com.ralvalor.paint.model.AutoSaveSnapshot

/**自动保存列表的单项内容：为每个快照绘制 SnapshotCard*/
class SnapshotItemContent(
    private val items: List<AutoSaveSnapshot>,
    private val context: Context,
    private val pendingRestoreSnapshot: MutableState<AutoSaveSnapshot?>,
    private val snapshots: MutableState<List<AutoSaveSnapshot>>,
) {
    /**invoke 操作符重载 (LazyItemScope, Int) -> SnapshotCard*/
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val snapshot = items[index]
        SnapshotCard(
            snapshot,
            // 点击时标记该快照待恢复
            remember(snapshot) { { pendingRestoreSnapshot.value = snapshot } },
            // 删除后重新读取快照列表
            remember(context, snapshot) {
                {
                    // Deletion runs first, so the re-read list no longer holds this snapshot.
                    AutoSaveHistoryManager.deleteSnapshot(context, snapshot.id)
                    snapshots.value = AutoSaveHistoryManager.getSnapshots(context)
                }
            }
        )
    }
}
