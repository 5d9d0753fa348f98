/*
 * Builds the new-canvas page. It has width and height entry with a Create button, a row of
 * built-in size presets and a row of user-saved ones, and a template library that takes the
 * remaining height. Custom presets live as a JSON array in the preferences from prefs() and are
 * rewritten in full on every add or delete. TemplateStudioSection keeps its own state. Each of its
 * dialogs opens when a nullable or Boolean state is set, and its confirm action clears that state.
 * Every change made through TemplateManager is followed by refresh, which reloads categories and
 * templates into state.
 */
package com.ralvalor.paint.ui.create

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.TemplateManager
import com.ralvalor.paint.core.createNewCanvas
import com.ralvalor.paint.core.goHome
import com.ralvalor.paint.core.prefs
import com.ralvalor.paint.core.shareProjectFile
import com.ralvalor.paint.model.CanvasTemplate
import com.ralvalor.paint.model.Project
import com.ralvalor.paint.ui.components.ReIconButton
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.theme.morandi
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// 新建画布页：尺寸（预设 / 自定义预设）与模板库（分类、导入、批量管理）。

private val builtinPresets = listOf(
    CanvasPresetItem("A4", 2480, 3508),
    CanvasPresetItem("A5", 1748, 2480),
    CanvasPresetItem("B5", 2079, 2953),
    CanvasPresetItem("1080p", 1080, 1920),
    CanvasPresetItem("1080p", 1920, 1080),
    CanvasPresetItem("2K", 2048, 2048),
    CanvasPresetItem("4K", 3840, 2160),
)

/**
 * Key for a JSON array of objects, each with name, width and height fields.
 */
private const val CUSTOM_PRESETS_KEY = "custom_canvas_presets"

/**
 * Returns an empty list when nothing is stored yet or when any entry fails to parse. One malformed
 * object discards the whole list, not just that entry.
 */
private fun loadCustomPresets(prefs: SharedPreferences): List<CanvasPresetItem> {
    val json = prefs.getString(CUSTOM_PRESETS_KEY, null) ?: return emptyList()
    return try {
        val arr = JSONArray(json)
        (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let { CanvasPresetItem(it.getString("name"), it.getInt("width"), it.getInt("height")) }
        }
    } catch (_: Exception) {
        emptyList()
    }
}

private fun saveCustomPresets(prefs: SharedPreferences, presets: List<CanvasPresetItem>) {
    val arr = JSONArray()
    // The full list is written each time, in on-screen order. apply() writes to disk
    // asynchronously.
    presets.forEach { arr.put(JSONObject().put("name", it.name).put("width", it.width).put("height", it.height)) }
    prefs.edit().putString(CUSTOM_PRESETS_KEY, arr.toString()).apply()
}

/** The create page (Page.CREATE): pick a size or a template and start a canvas. */
@Composable
fun CreateScreen(vm: PaintViewModel) {
    val context = LocalContext.current
    BackHandler { goHome(vm) }
    // Starts at 1080 × 1920, the same size as the portrait 1080p built-in preset.
    var widthText by remember { mutableStateOf("1080") }
    var heightText by remember { mutableStateOf("1920") }
    // Text that does not parse, including an empty field, becomes 0. That fails the 1..16384 check
    // and disables both Create and Add preset. SizeField keeps at most five digits, so a typed
    // 99999 is possible and also fails the check.
    val widthVal = widthText.toIntOrNull() ?: 0
    val heightVal = heightText.toIntOrNull() ?: 0
    val sizeValid = widthVal in 1..16384 && heightVal in 1..16384
    // Read from preferences once while this composable stays composed; later adds and deletes
    // update this state and the preferences together, with no re-read.
    val customPresets = remember { mutableStateOf(loadCustomPresets(vm.prefs())) }
    // Non-null while the delete confirmation for that custom preset is showing.
    val presetToDelete = remember { mutableStateOf<CanvasPresetItem?>(null) }
    // Applying a preset only copies its size into the two text fields; a canvas is created only by
    // the Create button.
    val applyPreset: (CanvasPresetItem) -> Unit = { widthText = it.width.toString(); heightText = it.height.toString() }

    Column(Modifier.fillMaxSize().background(morandi.bg).statusBarsPadding().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            ReIconButton(R.drawable.ic_arrow_left, stringResource(R.string.back), onClick = { goHome(vm) })
            Text(stringResource(R.string.home_new_canvas), color = morandi.text, fontSize = 18.sp, modifier = Modifier.weight(1f))
            // Because enabled is sizeValid, both parsed values are in 1..16384 whenever this click
            // can run.
            ReTextButton(
                stringResource(R.string.common_create),
                onClick = { vm.createNewCanvas(widthVal, heightVal) },
                primary = true,
                enabled = sizeValid,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SizeField(widthText) { widthText = it }
            Text("×", color = morandi.subText)
            SizeField(heightText) { heightText = it }
            Text("px", color = morandi.subText, fontSize = 13.sp)
            // Recomputed from the current field values on each recomposition, and shown only when
            // the size is valid.
            if (sizeValid) {
                Text(
                    stringResource(R.string.create_max_layers_desc, calculateRealMaxLayers(context, widthVal, heightVal)),
                    color = morandi.subText,
                    fontSize = 12.sp,
                )
            }
        }
        SectionTitle(stringResource(R.string.canvas_info_canvas_size))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys are "widthxheight". The two 1080p entries differ in orientation (1080x1920 and
            // 1920x1080), so all seven built-in keys are distinct.
            items(
                builtinPresets.size,
                key = CanvasPresetKeyAt({ "${it.width}x${it.height}" }, builtinPresets),
                contentType = CanvasPresetTypeAt(NullContentType, builtinPresets),
            ) { CanvasPresetItemContent(builtinPresets, widthVal, heightVal, context, applyPreset)(this, it) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle(stringResource(R.string.gradient_custom_presets), Modifier.weight(1f))
            ReTextButton(
                stringResource(R.string.slider_add_preset),
                onClick = {
                    if (customPresets.value.none { it.width == widthVal && it.height == heightVal }) {
                        customPresets.value = customPresets.value + CanvasPresetItem("$widthVal × $heightVal", widthVal, heightVal)
                        // Saved right after the state update so the stored list matches what is
                        // shown.
                        saveCustomPresets(vm.prefs(), customPresets.value)
                    }
                },
                enabled = sizeValid,
                fontSize = 12.sp,
            )
        }
        val custom = customPresets.value
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                custom.size,
                key = CanvasPresetKeyAt({ "${it.width}x${it.height}" }, custom),
                contentType = CanvasPresetTypeAt(NullContentType, custom),
            ) { CanvasPresetDeletableItemContent(custom, widthVal, heightVal, context, applyPreset, presetToDelete)(this, it) }
        }
        // weight(1f) gives the section the height left in the Column, which bounds its grid's
        // height.
        TemplateStudioSection(vm, Modifier.weight(1f))
    }

    // Placed outside the Column so the dialog overlays the page. Confirm removes the first entry
    // equal to the preset, saves the list and clears the state, which closes the dialog.
    presetToDelete.value?.let { preset ->
        ConfirmDeleteDialog("${preset.name} (${preset.width} × ${preset.height})", onDismiss = { presetToDelete.value = null }) {
            customPresets.value = customPresets.value - preset
            saveCustomPresets(vm.prefs(), customPresets.value)
            presetToDelete.value = null
        }
    }
}

/** The template library: category chips, the template grid, import and batch management. */
@Composable
private fun TemplateStudioSection(vm: PaintViewModel, modifier: Modifier) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Both start empty and are filled by the LaunchedEffect below, so the first frame shows no
    // categories or templates.
    val categories = remember { mutableStateOf<List<String>>(emptyList()) }
    val templates = remember { mutableStateOf<List<CanvasTemplate>>(emptyList()) }
    // Filter for the grid; CATEGORY_ALL shows every template.
    val selectedCategory = remember { mutableStateOf(TemplateManager.CATEGORY_ALL) }
    val isBatchMode = remember { mutableStateOf(false) }
    // Ids ticked in batch mode; exitBatch clears them together with the mode flag.
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val templateToRename = remember { mutableStateOf<CanvasTemplate?>(null) }
    val templateToMove = remember { mutableStateOf<CanvasTemplate?>(null) }
    val templateToDelete = remember { mutableStateOf<CanvasTemplate?>(null) }
    val categoryToRename = remember { mutableStateOf<String?>(null) }
    val categoryToDelete = remember { mutableStateOf<String?>(null) }
    var addingCategory by remember { mutableStateOf(false) }
    var batchMoving by remember { mutableStateOf(false) }
    var batchDeleting by remember { mutableStateOf(false) }
    // refresh is a plain call, not a coroutine, so the template data loads on whichever thread
    // invokes it: the LaunchedEffect or a dialog's confirm callback.
    val refresh = { templateStudioSectionRefreshData(context, categories, templates) }
    val exitBatch = { isBatchMode.value = false; selectedIds.value = emptySet() }
    LaunchedEffect(Unit) { refresh() }
    // Composed after CreateScreen's BackHandler. While batch mode is on, this handler takes Back
    // and leaves batch mode instead of going home.
    BackHandler(enabled = isBatchMode.value) { exitBatch() }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) coroutineScope.launch { importTemplateFromUri(context, uri, selectedCategory, categories, templates) }
    }

    // A template appears only when its category equals the selected one exactly, unless the
    // selection is CATEGORY_ALL.
    val shown = templates.value.filter {
        selectedCategory.value == TemplateManager.CATEGORY_ALL || it.category == selectedCategory.value
    }
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle(stringResource(R.string.author_templates_label), Modifier.weight(1f))
            // Batch move and delete need at least one selected id. Outside batch mode the same
            // slot shows import and the switch into batch mode.
            if (isBatchMode.value) {
                ReTextButton(stringResource(R.string.brush_batch_move), onClick = { batchMoving = true }, enabled = selectedIds.value.isNotEmpty(), fontSize = 12.sp)
                Spacer(Modifier.width(6.dp))
                ReTextButton(stringResource(R.string.brush_batch_delete), onClick = { batchDeleting = true }, enabled = selectedIds.value.isNotEmpty(), fontSize = 12.sp)
                Spacer(Modifier.width(6.dp))
                ReTextButton(stringResource(R.string.brush_batch_done), onClick = exitBatch, primary = true, fontSize = 12.sp)
            } else {
                ReIconButton(R.drawable.ic_import, stringResource(R.string.brush_import_dialog_btn_import), onClick = { importLauncher.launch("*/*") })
                ReTextButton(stringResource(R.string.brush_batch_manage), onClick = { isBatchMode.value = true }, fontSize = 12.sp)
            }
        }
        val cats = categories.value
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The All chip counts every template and passes null rename and delete actions.
            item {
                CategoryTagItem(
                    TemplateManager.CATEGORY_ALL,
                    templates.value.size,
                    selectedCategory.value == TemplateManager.CATEGORY_ALL,
                    onClick = TemplateStudioSetCategoryAction(TemplateManager.CATEGORY_ALL, selectedCategory),
                    onRename = null,
                    onDelete = null,
                )
            }
            // Category names are the lazy keys, so each name must appear only once in the list.
            items(cats.size, key = ListKeyAdapter({ it }, cats), contentType = ListContentTypeAdapter(ListNullKey, cats)) {
                CategoryListItemContent(cats, selectedCategory, templates, categoryToRename, categoryToDelete)(this, it)
            }
            // The add chip only opens the NameDialog; the category is created on confirm.
            item { AddCategoryTag { addingCategory = true } }
        }
        // Adaptive(132.dp) fits as many columns of at least 132 dp as the width allows.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(132.dp),
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(shown.size, key = GridKeyAdapter({ it.id }, shown), contentType = GridContentTypeAdapter(GridNullKey, shown)) {
                TemplateGridItemContent(
                    shown, coroutineScope, context, vm, selectedIds, isBatchMode, templateToRename, templateToMove, templateToDelete,
                )(this, it)
            }
        }
    }

    // Each dialog below closes by clearing its own state, and then refresh reloads the lists.
    templateToRename.value?.let { t ->
        NameDialog(stringResource(R.string.template_action_rename), t.name, onDismiss = { templateToRename.value = null }) {
            TemplateManager.renameTemplate(context, t.id, it)
            templateToRename.value = null
            refresh()
        }
    }
    templateToMove.value?.let { t ->
        CategoryPickDialog(cats = categories.value, initial = t.category, onDismiss = { templateToMove.value = null }) {
            TemplateManager.moveTemplateCategory(context, t.id, it)
            templateToMove.value = null
            refresh()
        }
    }
    templateToDelete.value?.let { t ->
        ConfirmDeleteDialog(t.name, onDismiss = { templateToDelete.value = null }) {
            TemplateManager.deleteTemplate(context, t.id)
            templateToDelete.value = null
            refresh()
        }
    }
    if (batchMoving) {
        // Opens on CATEGORY_UNCATEGORIZED. selectedIds is read by batchMoveTemplates before
        // exitBatch clears it; swapping those calls would pass an empty set.
        CategoryPickDialog(cats = categories.value, initial = TemplateManager.CATEGORY_UNCATEGORIZED, onDismiss = { batchMoving = false }) {
            TemplateManager.batchMoveTemplates(context, selectedIds.value, it)
            batchMoving = false
            exitBatch()
            refresh()
        }
    }
    if (batchDeleting) {
        // Lists the selected templates' names, joined by joinToString's default ", ".
        ConfirmDeleteDialog(
            templates.value.filter { it.id in selectedIds.value }.joinToString { it.name },
            onDismiss = { batchDeleting = false },
        ) {
            // Same order as the batch move: delete using the current selection, then leave batch
            // mode.
            TemplateManager.batchDeleteTemplates(context, selectedIds.value)
            batchDeleting = false
            exitBatch()
            refresh()
        }
    }
    categoryToRename.value?.let { cat ->
        NameDialog(stringResource(R.string.common_rename), cat, onDismiss = { categoryToRename.value = null }) {
            TemplateManager.renameCategory(context, cat, it)
            // Keeps the filter on the category under its new name instead of the old one.
            if (selectedCategory.value == cat) selectedCategory.value = it
            categoryToRename.value = null
            refresh()
        }
    }
    categoryToDelete.value?.let { cat ->
        ConfirmDeleteDialog(cat, onDismiss = { categoryToDelete.value = null }) {
            TemplateManager.deleteCategory(context, cat)
            // Falls back to All when the category being filtered on is deleted.
            if (selectedCategory.value == cat) selectedCategory.value = TemplateManager.CATEGORY_ALL
            categoryToDelete.value = null
            refresh()
        }
    }
    if (addingCategory) {
        // Starts empty, so confirm stays disabled until a non-blank name is typed.
        NameDialog(stringResource(R.string.template_action_create), "", onDismiss = { addingCategory = false }) {
            TemplateManager.addCategory(context, it)
            addingCategory = false
            refresh()
        }
    }
}

/** Reloads the categories and templates from the template index. */
internal fun templateStudioSectionRefreshData(
    context: Context,
    categories: MutableState<List<String>>,
    templates: MutableState<List<CanvasTemplate>>,
) {
    // Both lists come from one load and are replaced together.
    val (cats, list) = TemplateManager.loadTemplateData(context)
    categories.value = cats
    templates.value = list
}

internal fun getSelectedCategory(state: MutableState<String>): String = state.value

internal fun getTemplates(state: MutableState<List<CanvasTemplate>>): List<CanvasTemplate> = state.value

internal fun getSelectedIds(state: MutableState<Set<String>>): Set<String> = state.value

internal fun getBatchMode(state: MutableState<Boolean>): Boolean = state.value

/**
 * Setting this state opens TemplateStudioSection's single-template delete confirmation.
 */
internal fun setTemplateToDelete(state: MutableState<CanvasTemplate?>, template: CanvasTemplate) {
    state.value = template
}

/**
 * Setting this state opens the category picker that moves one template.
 */
internal fun setTemplateToMove(state: MutableState<CanvasTemplate?>, template: CanvasTemplate) {
    state.value = template
}

/** Sends a template file through the share sheet. */
internal fun shareTemplateFile(context: Context, file: File) =
    shareProjectFile(context, Project(file.nameWithoutExtension, filePath = file.path))

@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, color = morandi.subText, fontSize = 13.sp, modifier = modifier.padding(top = 16.dp, bottom = 8.dp))
}

@Composable
private fun SizeField(value: String, onValueChange: (String) -> Unit) {
    // Every edit, including a paste, is stripped to digits and cut to five characters. Example:
    // pasting "12a34567" yields "12345".
    BasicTextField(
        value = value,
        onValueChange = { v -> onValueChange(v.filter { it.isDigit() }.take(5)) },
        modifier = Modifier.width(72.dp).background(morandi.panel, RoundedCornerShape(6.dp)).padding(8.dp),
        textStyle = TextStyle(color = morandi.text, fontSize = 14.sp, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/** A one-line name entry; confirms a non-blank name that differs from [initialName]. */
@Composable
private fun NameDialog(title: String, initialName: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // remember has no key, so initialName is read when the dialog enters composition; each opening
    // starts from the current name.
    var name by remember { mutableStateOf(initialName) }
    // Confirm requires a non-blank name whose trimmed form differs from initialName. Example: with
    // initial "Foo", typing " Foo " stays disabled because trimming makes the two equal.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ReTextButton(
                stringResource(R.string.common_confirm),
                onClick = { onConfirm(name.trim()) },
                color = morandi.accent,
                enabled = name.isNotBlank() && name.trim() != initialName,
            )
        },
        dismissButton = { ReTextButton(stringResource(R.string.common_cancel), onClick = onDismiss, color = morandi.subText) },
        title = { Text(title, color = morandi.text, fontSize = 15.sp) },
        text = {
            BasicTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth().background(morandi.panel, RoundedCornerShape(6.dp)).padding(10.dp),
                textStyle = TextStyle(color = morandi.text, fontSize = 14.sp),
                singleLine = true,
            )
        },
        containerColor = morandi.panelHi,
    )
}

/** Asks before deleting [what]. */
@Composable
private fun ConfirmDeleteDialog(what: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Confirm only calls onConfirm; each caller clears its own state to close the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = CreateDialogIcons.deleteWarningIcon,
        confirmButton = {
            ReTextButton(stringResource(R.string.common_delete), onClick = onConfirm, color = morandi.error)
        },
        dismissButton = { ReTextButton(stringResource(R.string.common_cancel), onClick = onDismiss, color = morandi.subText) },
        title = { Text(stringResource(R.string.common_delete), color = morandi.text, fontSize = 15.sp) },
        text = { Text(what, color = morandi.subText, fontSize = 13.sp) },
        containerColor = morandi.panelHi,
    )
}

/** Picks the category a template (or the batch selection) moves to. */
@Composable
private fun CategoryPickDialog(cats: List<String>, initial: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // The pick is held here until confirm; cancelling calls onDismiss and onPick never runs.
    val selected = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ReTextButton(stringResource(R.string.common_confirm), onClick = { onPick(selected.value) }, color = morandi.accent)
        },
        dismissButton = { ReTextButton(stringResource(R.string.common_cancel), onClick = onDismiss, color = morandi.subText) },
        title = { Text(stringResource(R.string.template_action_move), color = morandi.text, fontSize = 15.sp) },
        text = {
            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                // Category names key the rows here too, so they must be unique.
                items(
                    cats.size,
                    key = CategoryPickerKeyAdapter({ it }, cats),
                    contentType = CategoryPickerContentTypeAdapter(CategoryPickerDefaultKey, cats),
                ) { CategoryPickerItem(cats, selected)(this, it) }
            }
        },
        containerColor = morandi.panelHi,
    )
}
