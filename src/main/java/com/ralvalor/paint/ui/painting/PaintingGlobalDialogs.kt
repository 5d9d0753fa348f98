/*
 * Renders the painting screen's top-level dialogs, each one only while its flag or pending value
 * is set. The caller owns the exit-save and discard-confirm flags and passes them in with close
 * callbacks. The other dialogs read their state straight from PaintViewModel. Each dismiss handler
 * resets its vm field to null, false or an empty list, so that dialog is gone on the next
 * recomposition. The brush import progress dialog has no dismiss handler and stays up while
 * progress is non-null.
 */
package com.ralvalor.paint.ui.painting

import android.widget.Toast

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.ui.dialog.BrushImportProgressDialog
import com.ralvalor.paint.ui.dialog.ExternalBrushImportDialog
import com.ralvalor.paint.core.closeShadingAssist
import com.ralvalor.paint.core.discardAndExit
import com.ralvalor.paint.core.goHome
import com.ralvalor.paint.core.saveProject
import com.ralvalor.paint.ui.painting.panels.ShadingAssistDialog

/**
 * PaintingScreen 的全局对话框集合。
 * 集中管理所有顶级 dialog 显示状态。
 */
@Composable
fun PaintingGlobalDialogs(
    vm: PaintViewModel,
    showExitSaveDialog: Boolean,
    showDiscardConfirmDialog: Boolean,
    onCloseExitSaveDialog: () -> Unit,
    onDiscardFromExitSave: () -> Unit,
    onCloseDiscardConfirmDialog: () -> Unit,
) {
    // 退出保存对话框
    if (showExitSaveDialog) {
        // Context and the toast text are read here during composition because the onSave lambda
        // runs later, outside composable scope, where LocalContext and stringResource cannot be
        // called.
        val ctx = LocalContext.current
        val msgSaved = stringResource(R.string.toast_project_saved)
        ExitSaveDialog(
            vm = vm,
            onDiscard = onDiscardFromExitSave,
            onSave = {
                onCloseExitSaveDialog()
                saveProject(vm, vm.docName) {
                    // The toast and the return home happen only inside the callback handed to
                    // saveProject, not directly after the call.
                    Toast.makeText(ctx, msgSaved, Toast.LENGTH_SHORT).show()
                    goHome(vm)
                }
            },
            onDismiss = onCloseExitSaveDialog
        )
    }

    // 确认不保存退出对话框
    if (showDiscardConfirmDialog) {
        // The confirm handler clears its own flag before discardAndExit runs.
        DiscardConfirmDialog(
            onConfirm = {
                onCloseDiscardConfirmDialog()
                discardAndExit(vm)
            },
            onDismiss = onCloseDiscardConfirmDialog
        )
    }

    // 外部图片导入对话框
    vm.pendingExternalImageUri?.let { uri ->
        ExternalImageImportDialog(
            uri = uri,
            vm = vm,
            onDismiss = { vm.pendingExternalImageUri = null }
        )
    }

    // 工具栏被挤压对话框
    if (vm.showToolbarSqueezedDialog) {
        ToolbarSqueezedDialog(
            vm = vm,
            onDismiss = {
                // 用户点击确定后才关闭对话框
                vm.showToolbarSqueezedDialog = false
            }
        )
    }

    // 低存储空间提示
    if (vm.showLowStorageDialog) {
        LowStorageDialog(
            message = vm.lowStorageMessage,
            onDismiss = { vm.showLowStorageDialog = false }
        )
    }

    // 外部笔刷文件导入对话框
    if (vm.pendingExternalBrushUris.isNotEmpty()) {
        // Shown while any URIs are pending; dismissing sets an empty list, not null, since this
        // field is a list.
        ExternalBrushImportDialog(
            uris = vm.pendingExternalBrushUris,
            vm = vm,
            onDismiss = { vm.pendingExternalBrushUris = emptyList() }
        )
    }

    // ─── 导入笔刷包进度 ─────────────────────
    vm.brushImportProgress?.let { progress ->
        BrushImportProgressDialog(progress = progress)
    }

    // ─── 辅助上色对话框 ───
    if (vm.shadingAssistDialogOpen) {
        // Dismissal goes through closeShadingAssist rather than clearing shadingAssistDialogOpen
        // directly.
        ShadingAssistDialog(vm = vm, onDismiss = { closeShadingAssist(vm) })
    }
}
