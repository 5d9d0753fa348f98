/*
 * Renders the colour palette panel: a toolbar, a scrolling list of the view model's palettes, each
 * with a swatch grid, and three dialogs for saving the brush colour, creating a palette and
 * renaming one. Palette data is read from vm.allPalettes and vm.defaultPaletteId, and every change
 * goes through the view model's palette extension functions, so the list redraws from view-model
 * state. Which menu or dialog is visible is held only in local remembered state, set by click
 * handlers and cleared on dismiss. Palettes can also come from a picked image or a camera preview:
 * the bitmap is handed to importPaletteFromBitmap with a localized label.
 */
package com.ralvalor.paint.ui.painting.panels

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.renamePalette
import com.ralvalor.paint.core.createNewPalette
import com.ralvalor.paint.core.addColorToPalette
import com.ralvalor.paint.core.removeColorFromPalette
import com.ralvalor.paint.core.deletePalette
import com.ralvalor.paint.core.duplicatePalette
import com.ralvalor.paint.core.setDefaultPalette
import com.ralvalor.paint.core.importPaletteFromBitmap
import com.ralvalor.paint.ui.components.ReDropdownMenu
import com.ralvalor.paint.ui.components.ReDropdownMenuItem
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.painting.TextInputGuard
import com.ralvalor.paint.ui.theme.morandi

/**
 * Picking a swatch passes that colour string to onColorSelected. Saving a colour or creating a
 * palette always uses vm.brushColor, so this page never changes the brush itself.
 */
@Composable
fun PalettesPage(vm: PaintViewModel, onColorSelected: (String) -> Unit) {
    // Kept for the activity-result and click callbacks, which are not composable and so cannot
    // call stringResource. They use context.getString, the content resolver and the clipboard
    // service instead.
    val context = LocalContext.current
    val scrollState = rememberScrollState()

    // The create dialog opens while showCreateDialog is true. newPaletteName is cleared from the
    // menu just before the dialog opens, so no earlier text carries over.
    var showCreateDialog by remember { mutableStateOf(false) }
    var newPaletteName by remember { mutableStateOf("") }
    // A non-null renamingPalette is what shows the rename dialog. renameText is filled with that
    // palette's name when the dialog opens.
    var renamingPalette by remember { mutableStateOf<PaintViewModel.ColorPaletteItem?>(null) }
    var renameText by remember { mutableStateOf("") }

    // paletteMenuTarget allows at most one palette's overflow menu to be open, because each menu's
    // expanded flag compares its own id with this value.
    var showPaletteList by remember { mutableStateOf(false) }
    var addSwatchMenuOpen by remember { mutableStateOf(false) }
    var paletteMenuTarget by remember { mutableStateOf<PaintViewModel.ColorPaletteItem?>(null) }

    // 从图片提取调色盘
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let {
            // Any exception while reading, decoding or importing gives the same failure toast, so
            // a bad file cannot crash the panel.
            try {
                // First pass: with inJustDecodeBounds set, decodeStream only fills outWidth and
                // outHeight and allocates no pixels. The stream is used up by this pass, which is
                // why a second stream is opened for the real decode.
                val opts = android.graphics.BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                context.contentResolver.openInputStream(it)
                    ?.use { stream -> android.graphics.BitmapFactory.decodeStream(stream, null, opts) }
                // Doubles the sample size while a further halving would still leave the longest
                // side at 768 or more, so the decoded image ends with its longest side between 768
                // and 1535. For a 4000x3000 image: 4000/2 = 2000 gives 2, 4000/4 = 1000 gives 4,
                // 4000/8 = 500 stops, so sampleSize is 4 and the decode is about 1000x750. Images
                // under 1536 on the longest side keep sampleSize 1.
                val maxDim = 768
                var sampleSize = 1
                // If the bounds pass read no size, outWidth is not positive, the loop is skipped
                // and the full-size decode is attempted.
                while (opts.outWidth > 0 && Math.max(opts.outWidth, opts.outHeight) / (sampleSize * 2) >= maxDim) {
                    sampleSize *= 2
                }
                val decodeOpts = android.graphics.BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                }
                // Second pass decodes the real pixels with the computed power-of-two sample size.
                // If the stream is null or the data cannot be decoded, bitmap is null and nothing
                // happens, with no toast.
                val bitmap = context.contentResolver.openInputStream(it)
                    ?.use { stream -> android.graphics.BitmapFactory.decodeStream(stream, null, decodeOpts) }
                if (bitmap != null) {
                    // The label comes from a string resource and is passed unchanged to
                    // importPaletteFromBitmap together with the downsampled bitmap.
                    val label = context.getString(R.string.color_pal_image_default_name)
                    vm.importPaletteFromBitmap(bitmap, label)
                    val successMsg = context.getString(R.string.color_pal_extract_success)
                    Toast.makeText(context, successMsg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                val errorMsg = context.getString(R.string.color_pal_extract_failed)
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 拍照提取调色盘
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicturePreview()
    ) { bitmap ->
        bitmap?.let {
            // TakePicturePreview delivers a bitmap directly, or null when the user cancels, so
            // there is no bounds or sampling pass here. Failures show the same toast as the image
            // path.
            try {
                val label = context.getString(R.string.color_pal_camera_default_name)
                vm.importPaletteFromBitmap(it, label)
                val successMsg = context.getString(R.string.color_pal_extract_camera_success)
                Toast.makeText(context, successMsg, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                val errorMsg = context.getString(R.string.color_pal_extract_failed)
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The whole panel is capped at 340dp high. The palette list below takes the remaining height
    // through weight(1f) and scrolls inside it.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 340.dp).padding(horizontal = 0.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // 顶部操作栏
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 书签图标：打开调色盘列表（保存当前颜色用）
            Box(
                modifier = Modifier.size(28.dp).clip(CircleShape).clickable { showPaletteList = true },
                contentAlignment = Alignment.Center
            ) {
                // This button opens the save-to-palette dialog, which stores the current brush
                // colour in whichever palette is tapped.
                Icon(
                    painter = painterResource(R.drawable.ic_bookmark_plus),
                    contentDescription = stringResource(R.string.color_palette_add_color),
                    modifier = Modifier.size(16.dp),
                    tint = morandi.icon
                )
            }
            Spacer(Modifier.width(8.dp))
            // "+" 按钮：带菜单的新建操作
            Box {
                // The outer Box anchors the dropdown to the "+" button, so the menu opens next to
                // it.
                Box(
                    modifier = Modifier.size(28.dp).clip(CircleShape).clickable { addSwatchMenuOpen = true },
                    contentAlignment = Alignment.Center
                ) {
                    Text("+", color = morandi.text, fontSize = 18.sp, fontWeight = FontWeight.Light)
                }
                // Each item closes the menu before acting, so the menu is not still open when a
                // dialog or another activity comes up.
                ReDropdownMenu(expanded = addSwatchMenuOpen, onDismissRequest = { addSwatchMenuOpen = false }) {
                    ReDropdownMenuItem(
                        text = stringResource(R.string.color_pal_create_title),
                        iconRes = R.drawable.ic_folder_plus,
                        onClick = {
                            addSwatchMenuOpen = false
                            newPaletteName = ""
                            showCreateDialog = true
                        }
                    )
                    ReDropdownMenuItem(
                        text = stringResource(R.string.color_pal_from_image),
                        iconRes = R.drawable.ic_bookmark_plus,
                        onClick = {
                            addSwatchMenuOpen = false
                            photoPickerLauncher.launch("image/*")
                        }
                    )
                    // TakePicturePreview takes no input, so null is passed. The preview bitmap
                    // arrives in cameraLauncher's callback.
                    ReDropdownMenuItem(
                        text = stringResource(R.string.color_pal_from_camera),
                        iconRes = R.drawable.ic_image_adjust,
                        onClick = {
                            addSwatchMenuOpen = false
                            cameraLauncher.launch(null)
                        }
                    )
                }
            }
        }

        // 分隔线
        Box(Modifier.fillMaxWidth().height(1.dp).background(morandi.border.copy(0.5f)))

        // 调色盘列表区域
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f)
                .verticalScroll(scrollState).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // 调色盘为空时的引导提示
            if (vm.allPalettes.isEmpty()) {
                // Shown only when there are no palettes. The forEach below then draws nothing, so
                // the hint is the list's only content.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        stringResource(R.string.color_pal_empty_hint),
                        color = morandi.subText, fontSize = 12.sp,
                    )
                }
            }

            // Each palette shows a header row (name, default tag and overflow menu) above its
            // swatch grid. All actions refer to the palette by pal.id.
            vm.allPalettes.forEach { pal ->
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 调色盘名称 + "默认" 标签
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(pal.name, color = morandi.text, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                            // Only the palette whose id equals vm.defaultPaletteId gets the tag,
                            // so at most one entry is marked.
                            if (pal.id == vm.defaultPaletteId) {
                                Box(
                                    modifier = Modifier.clip(RoundedCornerShape(3.dp))
                                        .background(morandi.accent.copy(0.15f))
                                        .padding(horizontal = 4.dp, vertical = 1.dp)
                                ) {
                                    Text(stringResource(R.string.color_pal_default_tag), color = morandi.accent, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }

                        // 省略号菜单按钮，包含调色盘操作项
                        Box {
                            // Tapping the ellipsis stores this palette as the menu target, which
                            // opens this palette's menu and closes any other.
                            Text(
                                "⋯",
                                modifier = Modifier.clip(CircleShape).clickable { paletteMenuTarget = pal }
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                color = morandi.subText, fontSize = 13.sp, fontWeight = FontWeight.Bold
                            )

                            // Matching by id rather than by identity keeps the menu tied to the
                            // palette, even if the list gives a new item instance for the same id
                            // during a recomposition.
                            ReDropdownMenu(
                                expanded = paletteMenuTarget?.id == pal.id,
                                onDismissRequest = { paletteMenuTarget = null }
                            ) {
                                // "Set as default" is left out for the palette that is already the
                                // default.
                                if (pal.id != vm.defaultPaletteId) {
                                    ReDropdownMenuItem(
                                        text = stringResource(R.string.color_pal_set_default),
                                        onClick = {
                                            vm.setDefaultPalette(pal.id)
                                            paletteMenuTarget = null
                                            Toast.makeText(context, context.getString(R.string.color_pal_set_default_toast), Toast.LENGTH_SHORT).show()
                                        },
                                        leadingIcon = { Text("★", fontSize = 12.sp) }
                                    )
                                }
                                // The palette's colours are joined with ", " and copied as plain
                                // text with the clip label "palette". For two entries a and b the
                                // clipboard holds "a, b". An empty palette copies an empty string.
                                ReDropdownMenuItem(
                                    text = stringResource(R.string.color_pal_export_code),
                                    onClick = {
                                        val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                        val codes = pal.colors.joinToString(", ")
                                        cm.setPrimaryClip(android.content.ClipData.newPlainText("palette", codes))
                                        paletteMenuTarget = null
                                        Toast.makeText(context, context.getString(R.string.color_pal_export_copied, pal.name), Toast.LENGTH_SHORT).show()
                                    },
                                    leadingIcon = { Text("#", fontSize = 12.sp) }
                                )
                                // Duplicates by id through the view model. The copy appears in the
                                // list once vm.allPalettes changes.
                                ReDropdownMenuItem(
                                    text = stringResource(R.string.color_pal_duplicate),
                                    onClick = {
                                        vm.duplicatePalette(pal.id)
                                        paletteMenuTarget = null
                                        Toast.makeText(context, context.getString(R.string.color_pal_duplicated_toast), Toast.LENGTH_SHORT).show()
                                    },
                                    leadingIcon = { Text("⧉", fontSize = 12.sp) }
                                )
                                // Prefills the rename field with the current name, remembers the
                                // palette for the dialog and closes the menu, all in the same
                                // click.
                                ReDropdownMenuItem(
                                    text = stringResource(R.string.color_pal_rename),
                                    onClick = {
                                        renameText = pal.name; renamingPalette = pal; paletteMenuTarget = null
                                    },
                                    leadingIcon = { Text("✎", fontSize = 12.sp) }
                                )
                                // Deletes at once, with no confirmation step. The destructive flag
                                // only changes how the item is shown in the menu.
                                ReDropdownMenuItem(
                                    text = stringResource(R.string.color_pal_delete),
                                    onClick = {
                                        vm.deletePalette(pal.id)
                                        paletteMenuTarget = null
                                        Toast.makeText(context, context.getString(R.string.color_pal_deleted_toast), Toast.LENGTH_SHORT).show()
                                    },
                                    leadingIcon = { Text("✕", fontSize = 12.sp) },
                                    destructive = true
                                )
                            }
                        }
                    }

                    // Removal is by index within this palette's colour list. The add action
                    // appends vm.brushColor as it is at tap time. The grid receives the brush
                    // colour as well, alongside the colours.
                    SquarePaletteSwatchesGrid(
                        colors = pal.colors,
                        brushColor = vm.brushColor,
                        onColorSelected = onColorSelected,
                        onColorRemoved = { colorIndex ->
                            // 从调色盘中删除该颜色
                            vm.removeColorFromPalette(pal.id, colorIndex)
                            Toast.makeText(context, context.getString(R.string.color_pal_removed_color), Toast.LENGTH_SHORT).show()
                        },
                        onAddColor = {
                            // 保存当前笔刷颜色到此调色盘
                            vm.addColorToPalette(pal.id, vm.brushColor)
                            Toast.makeText(context, context.getString(R.string.color_pal_saved_cur_color), Toast.LENGTH_SHORT).show()
                        }
                    )
                }
            }
        }
    }

    // 颜色保存对话框：选择目标调色盘后保存
    if (showPaletteList) {
        @Suppress("DEPRECATION")
        AlertDialog(
            onDismissRequest = { showPaletteList = false },
            title = { Text(stringResource(R.string.palette_save_to_palette), color = morandi.text, fontWeight = FontWeight.SemiBold) },
            text = {
                Column(Modifier.fillMaxWidth().heightIn(max = 240.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Tapping a row saves the current brush colour to that palette and closes the
                    // dialog. With no palettes the column is empty and only Cancel remains.
                    vm.allPalettes.forEach { pal ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                                .background(morandi.panelHi)
                                .clickable {
                                    // Uses vm.brushColor at tap time, so a colour changed while
                                    // the dialog was open is the one saved.
                                    vm.addColorToPalette(pal.id, vm.brushColor)
                                    showPaletteList = false
                                    Toast.makeText(context, context.getString(R.string.color_pal_save_to, pal.name), Toast.LENGTH_SHORT).show()
                                }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) { Text(pal.name, color = morandi.text, fontSize = 13.sp) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                ReTextButton(stringResource(R.string.common_cancel), onClick = { showPaletteList = false }, color = morandi.subText)
            },
            shape = RoundedCornerShape(14.dp), containerColor = morandi.panel
        )
    }

    // 新建调色盘对话框：输入名称，以当前笔刷色为初始颜色
    if (showCreateDialog) {
        // Composed only while this dialog is visible, so it leaves the composition when the dialog
        // closes.
        TextInputGuard(vm)
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            confirmButton = {
                ReTextButton(
                    stringResource(R.string.color_pal_create_btn),
                    onClick = {
                        if (newPaletteName.isNotBlank()) {
                            // A blank name is ignored and the dialog stays open. Otherwise the
                            // name is trimmed, so "  Sky " becomes "Sky", and the new palette
                            // starts with the current brush colour as its only entry.
                            vm.createNewPalette(newPaletteName.trim(), listOf(vm.brushColor))
                            showCreateDialog = false
                        }
                    },
                    color = morandi.accent
                )
            },
            dismissButton = {
                ReTextButton(stringResource(R.string.common_cancel), onClick = { showCreateDialog = false }, color = morandi.subText)
            },
            title = { Text(stringResource(R.string.color_pal_create_title), color = morandi.text, fontWeight = FontWeight.SemiBold) },
            text = {
                OutlinedTextField(
                    value = newPaletteName,
                    onValueChange = { newPaletteName = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.color_pal_name_hint)) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = morandi.text,
                        unfocusedTextColor = morandi.text,
                        focusedContainerColor = morandi.panelHi,
                        unfocusedContainerColor = morandi.panelHi,
                        focusedBorderColor = morandi.accent,
                        unfocusedBorderColor = Color.Transparent
                    )
                )
            },
            shape = RoundedCornerShape(14.dp), containerColor = morandi.panel
        )
    }

    // 重命名对话框：为指定调色盘设置新名称
    if (renamingPalette != null) {
        TextInputGuard(vm)
        // Read inside the null check and kept in a local so the click lambdas hold a non-null
        // palette. Only its id is used for the rename.
        val pal = renamingPalette!!
        AlertDialog(
            onDismissRequest = { renamingPalette = null },
            confirmButton = {
                ReTextButton(
                    stringResource(R.string.common_confirm),
                    onClick = {
                        if (renameText.isNotBlank()) {
                            // As when creating, blank text is rejected and the dialog stays open.
                            // Accepted text is trimmed before renamePalette, and clearing
                            // renamingPalette then closes the dialog.
                            vm.renamePalette(pal.id, renameText.trim())
                            renamingPalette = null
                        }
                    },
                    color = morandi.accent
                )
            },
            dismissButton = {
                ReTextButton(stringResource(R.string.common_cancel), onClick = { renamingPalette = null }, color = morandi.subText)
            },
            title = { Text(stringResource(R.string.color_pal_rename), color = morandi.text, fontWeight = FontWeight.SemiBold) },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = morandi.text,
                        unfocusedTextColor = morandi.text,
                        focusedContainerColor = morandi.panelHi,
                        unfocusedContainerColor = morandi.panelHi,
                        focusedBorderColor = morandi.accent,
                        unfocusedBorderColor = Color.Transparent
                    )
                )
            },
            shape = RoundedCornerShape(14.dp), containerColor = morandi.panel
        )
    }
}
