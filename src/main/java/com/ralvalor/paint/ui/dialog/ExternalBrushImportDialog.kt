/*
 * Shows a dialog for brush files handed to the app from outside, lets the user choose the brush
 * group they go into, and then starts the import. File names are resolved once, a suggested group
 * is derived from a single archive's name, and the chip list is built from that suggestion, the
 * default group and the groups already known to the view model. Three remembered states (selected
 * chip, create-new mode, typed name) decide the final group when the import button is pressed. The
 * dialog closes itself before calling importBrushesFromUris, and a toast is shown only if the
 * callback reports success. The second dialog shows done/total progress and cannot be dismissed by
 * the user.
 */
package com.ralvalor.paint.ui.dialog

import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralvalor.paint.R
import com.ralvalor.paint.core.BrushImportProgress
import com.ralvalor.paint.core.PaintViewModel
import androidx.compose.material3.LinearProgressIndicator
import com.ralvalor.paint.core.importBrushesFromUris
import com.ralvalor.paint.core.queryFileName
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.theme.morandi

/**
 * 外部笔刷文件导入对话框。
 * 收到单个或多个外部笔刷文件时，弹出对话框让用户选择导入到哪个笔刷分组。
 *
 * @param uris 待导入的文件 URI 列表
 * @param vm PaintViewModel 实例
 * @param onDismiss 关闭回调
 */
@Composable
fun ExternalBrushImportDialog(
    uris: List<Uri>,
    vm: PaintViewModel,
    onDismiss: () -> Unit
) {
    // An empty list closes the dialog right away, during composition, and returns before any
    // remember call, so nothing is drawn.
    if (uris.isEmpty()) {
        onDismiss()
        return
    }

    // The context is used to query file names, and it is also captured by the import callback,
    // which posts its toast after this dialog has already been dismissed.
    val context = LocalContext.current

    val count = uris.size
    // isSingle picks the singular or plural title and description strings, and it limits group
    // inference to one file.
    val isSingle = count == 1

    // 获取每个文件的文件名，取不到时退回 URI 的最后一段路径
    val fileNames = remember(uris) {
        // Fallback chain: the queried display name, then the text after the last '/' of the URI's
        // last path segment, then a fixed name. For example, a null query and segment
        // "a/b/soft.abr" give "soft.abr".
        uris.map { uri ->
            queryFileName(context, uri) ?: uri.lastPathSegment?.substringAfterLast('/') ?: "brush_preset"
        }
    }

    // 默认笔刷分组名称 (用于显示和去重)
    val defaultGroup = stringResource(R.string.brush_import_dialog_default_group)

    // 单个 .bundle / .zip 文件时，从文件名中提取一个建议的分组名 (去掉扩展名)
    val inferredGroup = remember(fileNames, defaultGroup) {
        // Only a single file ending in .bundle or .zip (any case) suggests its own group. Example:
        // "Inks.bundle" becomes "Inks", and "Set.bundle.zip" becomes "Set.bundle" and then "Set".
        // removeSuffix is case-sensitive, so "Set.BUNDLE.zip" becomes "Set.BUNDLE". A bare ".zip"
        // leaves an empty name, and the default group is used instead.
        if (isSingle) {
            val name = fileNames.first()
            if (name.endsWith(".bundle", true) || name.endsWith(".zip", true)) {
                name.substringBeforeLast('.').removeSuffix(".bundle").removeSuffix(".zip").trim().ifBlank { defaultGroup }
            } else defaultGroup
        } else defaultGroup
    }

    // 动态收集已有的笔刷分组列表
    val availableGroups = remember(vm.brushPresets, vm.customBrushGroups, inferredGroup, defaultGroup) {
        // The list is ordered with the suggested group first, the default group second (skipped
        // when it is the same as the first), then custom groups, then groups taken from existing
        // presets. Each entry appears once. It is rebuilt whenever any remember key stops being
        // equal to its last value.
        val list = mutableListOf<String>()
        if (inferredGroup.isNotBlank()) list.add(inferredGroup)
        if (!list.contains(defaultGroup)) list.add(defaultGroup)
        (vm.customBrushGroups + vm.brushPresets.map { it.group }).forEach { g ->
            val trimmed = g.trim()
            // Names are trimmed, and blank names and the three fixed names in this list are
            // skipped. The first two entries are not checked against those fixed names.
            if (trimmed.isNotEmpty() && trimmed !in listOf("全部", "常用", "最近") && !list.contains(trimmed)) {
                list.add(trimmed)
            }
        }
        // The first entry is always inferredGroup, so the initial selection below matches a
        // visible chip.
        list
    }

    // 状态管理
    var selectedGroup by remember(inferredGroup) { mutableStateOf(inferredGroup) }
    // Create-new mode and the typed name are not keyed, so they keep their values if the URI list
    // changes while the dialog stays composed.
    var showCreateNew by remember { mutableStateOf(false) }
    var newGroupName by remember { mutableStateOf("") }

    // Back press or an outside tap only calls onDismiss, and no import happens.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)
    ) {
        Surface(
            modifier = Modifier.width(360.dp),
            shape = RoundedCornerShape(20.dp),
            color = morandi.panel,
            shadowElevation = 16.dp,
            border = BorderStroke(1.dp, morandi.border)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 标题 & 笔刷图标
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(morandi.accent.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_brush),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = morandi.accent
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = if (isSingle) stringResource(R.string.brush_import_dialog_title_single)
                        else stringResource(R.string.brush_import_dialog_title_multiple, count),
                        color = morandi.text,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(Modifier.height(12.dp))

                // 说明文字
                Text(
                    text = if (isSingle) stringResource(R.string.brush_import_dialog_desc_single)
                    else stringResource(R.string.brush_import_dialog_desc_multiple, count),
                    modifier = Modifier.fillMaxWidth(),
                    color = morandi.subText,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )

                Spacer(Modifier.height(14.dp))

                // 文件名滚动列表 (左侧图标 + 文件名)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(morandi.panelHi.copy(alpha = 0.5f))
                        .border(1.dp, morandi.border.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .heightIn(max = 120.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    fileNames.forEach { name ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_brush),
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = morandi.subText
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = name,
                                color = morandi.text,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // 分组选择器
                Text(
                    stringResource(R.string.brush_import_dialog_target_group),
                    color = morandi.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))

                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Only the first six groups get chips. Because the suggested and default
                    // groups come first, those two are always shown, and any group after the sixth
                    // cannot be chosen here.
                    availableGroups.take(6).forEach { group ->
                        val isSelected = !showCreateNew && selectedGroup == group
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(14.dp))
                                .background(if (isSelected) morandi.accent else morandi.panelHi.copy(alpha = 0.8f))
                                .border(1.dp, if (isSelected) morandi.accent else morandi.border, RoundedCornerShape(14.dp))
                                .clickable { showCreateNew = false; selectedGroup = group }
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                group,
                                color = if (isSelected) Color.White else morandi.text,
                                fontSize = 12.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                    // 新建分组按钮
                    val isNewSelected = showCreateNew
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (isNewSelected) morandi.accent else morandi.panelHi.copy(alpha = 0.8f))
                            .border(1.dp, if (isNewSelected) morandi.accent else morandi.border, RoundedCornerShape(14.dp))
                            .clickable { showCreateNew = true }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            stringResource(R.string.brush_import_dialog_new_group),
                            color = if (isNewSelected) Color.White else morandi.text,
                            fontSize = 12.sp,
                            fontWeight = if (isNewSelected) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }

                // 内联展开创建新分组输入框
                AnimatedVisibility(
                    visible = showCreateNew
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Spacer(Modifier.height(10.dp))
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(morandi.panelHi.copy(alpha = 0.6f))
                                .border(1.dp, morandi.border, RoundedCornerShape(10.dp))
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            // The hint is drawn first in the Box, so the text field is stacked
                            // over it, and the hint disappears as soon as any character, even a
                            // space, is typed.
                            if (newGroupName.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.brush_import_dialog_new_group_hint),
                                    color = morandi.subText,
                                    fontSize = 13.sp
                                )
                            }
                            // The raw text is stored. Trimming and the blank check happen only
                            // when the import button is pressed.
                            BasicTextField(
                                value = newGroupName,
                                onValueChange = { newGroupName = it },
                                singleLine = true,
                                textStyle = TextStyle(color = morandi.text, fontSize = 13.sp),
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))

                // 导入按钮
                val btnText = stringResource(R.string.brush_import_dialog_btn_import)
                // Pressing import resolves the group, closes the dialog, and only then starts the
                // import. The callback uses fileNames and context captured from this composition.
                ReTextButton(
                    btnText,
                    onClick = {
                        val finalGroup = if (showCreateNew && newGroupName.isNotBlank()) {
                            // A non-blank typed name wins in create-new mode. For example, "  Inks
                            // " is stored as "Inks".
                            newGroupName.trim()
                        } else {
                            // If create-new mode has blank text, the last chosen chip is used
                            // instead. A blank chip value falls back to the default group.
                            selectedGroup.trim().ifBlank { defaultGroup }
                        }
                        onDismiss()
                        importBrushesFromUris(vm, uris, finalGroup) { success, importCount ->
                            if (success) {
                                // For a count of one, the message names the first resolved file
                                // without its last extension: "Inks.bundle" gives "Inks", and a
                                // name with no dot is kept whole.
                                val msg = if (importCount == 1) {
                                    context.getString(R.string.toast_brush_import_success_single, fileNames.firstOrNull()?.substringBeforeLast('.') ?: "")
                                } else {
                                    context.getString(R.string.toast_brush_import_success_multiple, importCount)
                                }
                                // No toast is shown when the callback reports failure.
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    iconRes = R.drawable.ic_import,
                    fillColor = morandi.accent,
                    textColor = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(8.dp))

                // 取消按钮
                ReTextButton(
                    stringResource(R.string.common_cancel),
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    fillColor = Color.Transparent,
                    textColor = morandi.subText,
                    fontSize = 13.sp
                )
            }
        }
    }
}

/** Shown while brush files are imported: how many of them are read. */
@Composable
fun BrushImportProgressDialog(progress: BrushImportProgress) {
    // Back press and outside taps are disabled and the dismiss request does nothing, so the dialog
    // stays until the caller stops composing it.
    Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
        Surface(shape = RoundedCornerShape(16.dp), color = morandi.panel, border = BorderStroke(1.dp, morandi.border)) {
            Column(Modifier.width(280.dp).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The label shows the raw done and total counts from the progress object.
                Text(stringResource(R.string.brush_import_progress, progress.done, progress.total), color = morandi.text, fontSize = 14.sp)
                // The bar fraction is done divided by total, for example 3 of 12 gives 0.25. A
                // total of zero shows an empty bar instead of dividing by zero.
                LinearProgressIndicator(
                    progress = { if (progress.total > 0) progress.done / progress.total.toFloat() else 0f },
                    modifier = Modifier.fillMaxWidth(), color = morandi.accent, trackColor = morandi.panelHi,
                )
            }
        }
    }
}
