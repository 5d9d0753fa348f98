/*
 * Shows the reference-image disk cache size as one settings entry and clears the cache after a
 * confirmation dialog. On first composition it asks the view model to refresh the byte count. The
 * summary formats vm.referenceCacheBytes, and the title changes while vm.referenceCacheClearing is
 * true. Tapping the entry sets a local confirmClear flag that opens the dialog, and confirming
 * resets the flag and calls vm.clearReferenceCache().
 */
package com.ralvalor.paint.ui.home

import android.text.format.Formatter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.clearReferenceCache
import com.ralvalor.paint.core.refreshReferenceCacheSize
import com.ralvalor.paint.ui.theme.Theme

/**
 * 参考图的磁盘缓存占用与一键清除。
 *
 * 尺寸可读化复用 [Formatter.formatFileSize]；清除走二次确认 AlertDialog——删除不可撤销。
 * 首屏从 [PaintViewModel.refreshReferenceCacheSize] 取数，清理进行中忽略条目点击。
 */
@Composable
fun ReferenceCacheSettings(
    vm: PaintViewModel,
    shape: RoundedCornerShape = settingGroupShape(0, 1),
    showTitle: Boolean = true,
) {
    val colors = Theme.current
    val context = LocalContext.current
    // confirmClear is local state kept across recompositions and is the only switch for the dialog
    // below. Because it uses remember, it is not restored after a configuration change.
    var confirmClear by remember { mutableStateOf(false) }

    // Keyed on vm, so the refresh runs when the composable enters composition and again only if a
    // different view model is passed.
    LaunchedEffect(vm) { vm.refreshReferenceCacheSize() }

    // Both branches build the same item, and showTitle only decides whether it gets a category
    // title and its own group, so any change to the item must be made in both places.
    if (showTitle) {
        SettingCategoryTitle(stringResource(R.string.reference_cache_title))
        SettingGroup {
            SettingNavGroupItem(
                icon = Icons.Rounded.DeleteOutline,
                title = stringResource(
                    if (vm.referenceCacheClearing) R.string.reference_cache_clearing
                    else R.string.reference_cache_clear,
                ),
                summary = stringResource(
                    R.string.reference_cache_size,
                    Formatter.formatFileSize(context, vm.referenceCacheBytes),
                ),
                shape = shape,
                onClick = { if (!vm.referenceCacheClearing) confirmClear = true },
            )
        }
    } else {
        SettingNavGroupItem(
            icon = Icons.Rounded.DeleteOutline,
            title = stringResource(
                if (vm.referenceCacheClearing) R.string.reference_cache_clearing
                else R.string.reference_cache_clear,
            ),
            summary = stringResource(
                R.string.reference_cache_size,
                Formatter.formatFileSize(context, vm.referenceCacheBytes),
            ),
            shape = shape,
            onClick = { if (!vm.referenceCacheClearing) confirmClear = true },
        )
    }

    // Dismissing, cancelling and confirming all reset confirmClear to close the dialog. Only the
    // confirm button starts the clear, and the entry's onClick will not reopen the dialog while
    // clearing is in progress.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    vm.clearReferenceCache()
                }) { Text(stringResource(R.string.clear), color = colors.accent) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) {
                    Text(stringResource(R.string.common_cancel), color = colors.text)
                }
            },
            title = { Text(stringResource(R.string.reference_cache_clear)) },
            text = { Text(stringResource(R.string.reference_cache_clear_confirm)) },
            containerColor = colors.bg,
            titleContentColor = colors.text,
            textContentColor = colors.subText,
        )
    }
}
