/*
 * Builds the brush panel as one composable that keeps every transient UI state and sends all
 * lasting changes to the view model. The panel restores its chosen category, open studio and
 * scroll positions from the view model. Per-row drag logic lives in item builders declared
 * elsewhere, which write the shared float states passed to them; three AutoScroll loops read those
 * speeds once a frame. Each dialog at the end opens when a flag or target is set and closes when
 * it is cleared. BrushStudioPage replaces both columns while a preset is open.
 */
package com.ralvalor.paint.ui.painting.brush

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PINNED_BRUSH_CATEGORIES
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.brushCategories
import com.ralvalor.paint.core.createBrushGroup
import com.ralvalor.paint.core.createBrushPreset
import com.ralvalor.paint.core.deleteBrushGroup
import com.ralvalor.paint.core.deleteBrushPreset
import com.ralvalor.paint.core.duplicateBrushPreset
import com.ralvalor.paint.core.isBrushModified
import com.ralvalor.paint.core.moveBrushPreset
import com.ralvalor.paint.core.moveBrushPresetToGroup
import com.ralvalor.paint.core.presetsInCategory
import com.ralvalor.paint.core.renameBrushGroup
import com.ralvalor.paint.core.renameBrushPreset
import com.ralvalor.paint.core.reorderBrushCategory
import com.ralvalor.paint.core.resetBrushPreset
import com.ralvalor.paint.core.saveCurrentBrushParams
import com.ralvalor.paint.core.shareBrushPreset
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.PanelCloseButton
import com.ralvalor.paint.ui.components.PinButton
import com.ralvalor.paint.ui.components.ReIconButton
import com.ralvalor.paint.ui.components.ReSlider
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.components.evadablePanelContent
import com.ralvalor.paint.ui.components.evadablePanelSurface
import com.ralvalor.paint.ui.components.noRippleClickable
import com.ralvalor.paint.ui.components.reportUiSlot
import com.ralvalor.paint.ui.theme.morandi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The built-in categories the app names itself: they take no rename or delete. */
private val BUILTIN_BRUSH_CATEGORIES = listOf("橡皮擦", "混合", "草图", "绘画")

/** While [active], scrolls by the speed a drag near an edge sets, once a frame. */
@Composable
private fun AutoScroll(active: Boolean, speed: MutableFloatState, scrollBy: suspend (Float) -> Unit) {
    // Keyed on active, so a change cancels the running loop and starts a new one. The while
    // condition is a captured value that cannot change inside a loop, so a loop ends only by
    // cancellation, inside delay. When active is false the effect does nothing.
    LaunchedEffect(active) {
        while (active) {
            // A speed of 0, with the finger away from the edges, skips the call but keeps the loop
            // ticking, so scrolling resumes on the first frame the drag sets a speed again; the
            // sign of the speed sets the direction.
            if (speed.floatValue != 0f) scrollBy(speed.floatValue)
            // Roughly one frame at 60 Hz: a speed of 24 px scrolls about 1500 px a second.
            delay(16)
        }
    }
}

/**
 * The brush panel: the categories (favourites, recent, all, then the groups) beside the presets of
 * the chosen one, as a list or a grid; a preset's studio; the preset and group dialogs. Pinned, it
 * stays open without a scrim, like the colour panel.
 */
@Composable
fun BrushPanel(vm: PaintViewModel, onClose: () -> Unit, modifier: Modifier = Modifier, opacity: Float = 0.96f) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Pinning counts only while the app setting allows it, so turning the setting off unpins the
    // panel without touching the stored flag.
    val isPinned = vm.panelPinningEnabled && vm.isBrushPanelPinned

    // With no stored category, the panel falls back to the third pinned category, the same
    // fallback used below when the selected group is deleted.
    val selectedCategory = remember { mutableStateOf(vm.brushPanelSelectedCategory ?: PINNED_BRUSH_CATEGORIES[2]) }
    // A non-null stored index reopens that preset's studio; a null view means the category and
    // preset columns.
    val view = remember { mutableStateOf<BrushView?>(vm.brushPanelDetailIndex?.let { BrushView.Detail(it) }) }
    val isBatchMode = remember { mutableStateOf(false) }
    val isSearchActive = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    // Presets ticked in batch mode, held by name, which is how the batch delete and move look them
    // up.
    val selectedPresets = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Name of the preset whose long-press menu is open; null means no menu.
    val reorderPresetName = remember { mutableStateOf<String?>(null) }
    val categoryMenuTarget = remember { mutableStateOf<String?>(null) }
    // Each dragging name switches on both its list's AutoScroll loop and its floating drag
    // overlay.
    val draggingCategory = remember { mutableStateOf<String?>(null) }
    val draggingPresetName = remember { mutableStateOf<String?>(null) }
    val draggingPresetGridName = remember { mutableStateOf<String?>(null) }
    // Seventeen shared float states for the three drag gestures. Kotlin lists destructure at most
    // five components, hence the runs of five taken with drop. drop builds a new list holding the
    // same state objects, so every name below is the state in floats. Indices 0–4 belong to the
    // category list, 5–9 to the preset list, 10–14 to the grid and 15–16 to the grid's floating
    // position.
    val floats = remember { List(17) { mutableFloatStateOf(0f) } }
    val (categoryAutoScrollSpeed, categoryDragYOffsetInItem, categoryFloatingY, categoryFingerYInViewport, categoryViewportHeightPx) = floats
    val (presetListAutoScrollSpeed, presetListDragYOffsetInItem, presetListFloatingY, presetListFingerYInViewport, presetListViewportHeightPx) = floats.drop(5)
    val gridFloats = floats.drop(10)
    val (presetGridAutoScrollSpeed, presetGridCardWidthPx, presetGridCardHeightPx, presetGridDragXOffsetInItem, presetGridDragYOffsetInItem) = gridFloats
    val (presetGridFloatingX, presetGridFloatingY) = gridFloats.drop(5)
    // The grid's finger and viewport values are remembered separately, outside the seventeen.
    val presetGridFingerXInViewport = remember { mutableFloatStateOf(0f) }
    val presetGridFingerYInViewport = remember { mutableFloatStateOf(0f) }
    val presetGridViewportWidthPx = remember { mutableFloatStateOf(0f) }
    val presetGridViewportHeightPx = remember { mutableFloatStateOf(0f) }

    // Each dialog below shows while its flag is true or its target is non-null, and clears it on
    // dismiss or finish.
    var showNewGroup by remember { mutableStateOf(false) }
    var showNewPreset by remember { mutableStateOf(false) }
    var renameGroupTarget by remember { mutableStateOf<String?>(null) }
    var renamePresetTarget by remember { mutableStateOf<String?>(null) }
    var movePresetTarget by remember { mutableStateOf<String?>(null) }
    var showBatchMove by remember { mutableStateOf(false) }

    // The initial index and offset count only when a state is first created, so later category
    // changes do not re-read the saved positions here.
    val categoryScrollState = rememberLazyListState(vm.brushCategoryScrollIndex, vm.brushCategoryScrollOffset)
    // Saved (index, offset) pair of the selected category; the list and the grid both start from
    // it.
    val savedScroll = vm.categoryPresetScroll[selectedCategory.value]
    val presetScrollState = rememberLazyListState(savedScroll?.first ?: 0, savedScroll?.second ?: 0)
    val presetGridScrollState = rememberLazyGridState(savedScroll?.first ?: 0, savedScroll?.second ?: 0)

    // Keyed on Unit, so it is set up once per showing. Its result runs when the panel leaves
    // composition and gets the three scroll states, the selected category and the view.
    DisposableEffect(Unit) {
        BrushPanelCategoryDispose(vm, categoryScrollState, presetGridScrollState, presetScrollState, selectedCategory, view)
    }
    // Runs the preloader once per showing on the IO dispatcher, off the main thread, passing it
    // this coroutine's scope.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { BrushPresetPreloader(vm)(this) } }
    // snapshotFlow emits only when the value changes, so the saver sees the start and the end of
    // each scroll, not each pixel.
    LaunchedEffect(categoryScrollState) {
        snapshotFlow { categoryScrollState.isScrollInProgress }.collect(CategoryScrollSaver(vm, categoryScrollState))
    }
    // The same for the preset list and the grid; their savers also get the selected category
    // state.
    LaunchedEffect(presetScrollState) {
        snapshotFlow { presetScrollState.isScrollInProgress }.collect(PresetScrollSaver(vm, presetScrollState, selectedCategory))
    }
    LaunchedEffect(presetGridScrollState) {
        snapshotFlow { presetGridScrollState.isScrollInProgress }.collect(PresetGridScrollSaver(vm, presetGridScrollState, selectedCategory))
    }
    // Each loop runs only while a drag of its own kind is in progress, and scrolls by the speed
    // that drag's item code writes.
    AutoScroll(draggingCategory.value != null, categoryAutoScrollSpeed) { categoryScrollState.scrollBy(it) }
    AutoScroll(draggingPresetName.value != null, presetListAutoScrollSpeed) { presetScrollState.scrollBy(it) }
    AutoScroll(draggingPresetGridName.value != null, presetGridAutoScrollSpeed) { presetGridScrollState.scrollBy(it) }

    // Any file type may be picked. A cancelled picker returns an empty list, which leaves any
    // pending URIs as they were.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) vm.pendingExternalBrushUris = uris
    }

    val categories = brushCategories(vm)
    // Groups are the categories after the pinned ones, so brushCategories must list the pinned
    // ones first. Groups are what the move, reorder and new-preset dialogs offer.
    val groups = categories.drop(PINNED_BRUSH_CATEGORIES.size)
    // Presets of the selected category; both the list and the grid read them, and so does
    // select-all.
    val presets = presetsInCategory(vm, selectedCategory.value)
    // Pixel sizes for the drag maths; 52 dp is PresetListRow's height, so change them together. At
    // density 2: items 84 and 104 px, edge zone 96 px, top speed 24 px a frame.
    val categoryItemHeightPx = with(density) { 42.dp.toPx() }
    val presetRowHeightPx = with(density) { 52.dp.toPx() }
    val autoScrollThreshold = with(density) { 48.dp.toPx() }
    val maxScrollSpeed = with(density) { 12.dp.toPx() }

    Box(modifier.fillMaxSize()) {
        // Unpinned, a transparent full-screen scrim closes the panel on any tap outside the card.
        // Pinned, there is no scrim, so touches outside the card reach what lies beneath.
        if (!isPinned) Box(Modifier.fillMaxSize().background(Color.Transparent).noRippleClickable(onClose))
        val panelShape = RoundedCornerShape(16.dp)
        // Sits at the bottom end in left-hand mode, else at the bottom start. The 44 dp margins
        // lie outside the fixed 440 × 480 dp card, and the 10 dp inner padding leaves 420 dp for
        // content. The slot is reported only when pinned.
        Column(
            Modifier
                .align(if (vm.leftHandMode) Alignment.BottomEnd else Alignment.BottomStart)
                .padding(start = 44.dp, end = 44.dp, bottom = 16.dp)
                .then(if (isPinned) Modifier.reportUiSlot(vm, UiPanelSlot.PINNED_BRUSH_PANEL) else Modifier)
                .width(440.dp).height(480.dp)
                .shadow(16.dp, panelShape, spotColor = Color.Black.copy(alpha = 0.5f))
                .clip(panelShape)
                .evadablePanelSurface(vm, UiPanelSlot.PINNED_BRUSH_PANEL, panelShape, opacity = opacity, isPinned = isPinned)
                .evadablePanelContent(vm, UiPanelSlot.PINNED_BRUSH_PANEL)
                // Keeps a touch on the card from the scrim without consuming it: the preset rows read their lift after the card's pass.
                .pointerInput(Unit) {}
                .padding(10.dp),
        ) {
            // Header: the panel's actions, the pin and close.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (isBatchMode.value) {
                    Text("${stringResource(R.string.brush_batch_selected_count)} ${selectedPresets.value.size}",
                        color = morandi.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // True only when every preset of this category is ticked and there is at least
                    // one, so an empty category offers select-all.
                    val all = selectedPresets.value.size == presets.size && presets.isNotEmpty()
                    ReTextButton(stringResource(if (all) R.string.brush_batch_deselect_all else R.string.brush_batch_select_all), {
                        // Select-all replaces the set with this category's names; deselect-all
                        // clears it entirely.
                        selectedPresets.value = if (all) emptySet() else presets.map { it.name }.toSet()
                    }, color = morandi.text, fontSize = 12.sp)
                    ReTextButton(stringResource(R.string.brush_batch_move), { showBatchMove = true },
                        enabled = selectedPresets.value.isNotEmpty(), color = morandi.text, fontSize = 12.sp)
                    // Both messages are resolved during composition, because stringResource is
                    // composable and cannot run inside the click handler.
                    val deleted = stringResource(R.string.brush_batch_delete_success)
                    val skipped = stringResource(R.string.brush_batch_delete_builtin_skipped)
                    ReTextButton(stringResource(R.string.brush_batch_delete), {
                        // Ticked names are looked up among all presets, not just this category's.
                        val chosen = vm.brushPresets.filter { it.name in selectedPresets.value }
                        // Built-in presets are never deleted here; only the others go.
                        chosen.filter { !it.isBuiltIn }.forEach { vm.deleteBrushPreset(it.name) }
                        // The skipped message wins whenever any built-in was ticked, even if
                        // others were deleted. Example: two user presets and one built-in ticked
                        // deletes the two and shows the skipped message.
                        Toast.makeText(context, if (chosen.any { it.isBuiltIn }) skipped else deleted, Toast.LENGTH_SHORT).show()
                        selectedPresets.value = emptySet()
                    }, enabled = selectedPresets.value.isNotEmpty(), color = Color(0xFFC86464), fontSize = 12.sp)
                    // Leaving batch mode also drops the selection, so the next batch session
                    // starts empty.
                    ReTextButton(stringResource(R.string.brush_batch_done), {
                        isBatchMode.value = false; selectedPresets.value = emptySet()
                    }, color = morandi.accent, fontSize = 12.sp)
                } else {
                    ReIconButton(R.drawable.ic_plus, stringResource(R.string.brush_action_new), { showNewPreset = true },
                        size = 30.dp, iconTint = morandi.text, iconSize = 15.dp)
                    ReIconButton(R.drawable.ic_folder_plus, stringResource(R.string.brush_action_new_group), { showNewGroup = true },
                        size = 30.dp, iconTint = morandi.text, iconSize = 15.dp)
                    ReIconButton(R.drawable.ic_import, stringResource(R.string.brush_action_import), { importLauncher.launch(arrayOf("*/*")) },
                        size = 30.dp, iconTint = morandi.text, iconSize = 15.dp)
                    Spacer(Modifier.weight(1f))
                    // The pin is offered only while the app allows pinning; it flips the stored
                    // flag.
                    if (vm.panelPinningEnabled) PinButton(isPinned) { vm.isBrushPanelPinned = !vm.isBrushPanelPinned }
                    PanelCloseButton(onClose)
                }
            }
            Spacer(Modifier.height(6.dp))
            // The studio of the preset opened takes the card's width: its scratchpad's header needs it.
            val detail = view.value as? BrushView.Detail
            // While a preset is open, its studio replaces both columns; back returns to them by
            // clearing the view.
            if (detail != null) BrushStudioPage(vm, detail.index, onBack = { view.value = null })
            else Row(Modifier.fillMaxSize()) {
                // Categories
                Box(Modifier.width(120.dp).fillMaxHeight().onSizeChanged { categoryViewportHeightPx.floatValue = it.height.toFloat() }) {
                    // Categories column, 120 dp wide. Its measured height, recorded on size
                    // change, sets where the drag's auto-scroll edges are.
                    LazyColumn(state = categoryScrollState, modifier = Modifier.fillMaxSize()) {
                        // Keyed by name, so a dragged row keeps its state while categories
                        // reorder. Names must be distinct, because LazyColumn rejects duplicate
                        // keys.
                        items(categories.size, key = { categories[it] }) { i ->
                            BrushCategoryItemContent(
                                this, i, categories, PINNED_BRUSH_CATEGORIES, vm, haptic, categoryScrollState, categories,
                                categoryItemHeightPx, autoScrollThreshold, maxScrollSpeed, draggingCategory, selectedCategory,
                                isBatchMode, selectedPresets, categoryAutoScrollSpeed, categoryMenuTarget,
                                categoryDragYOffsetInItem, categoryFloatingY, categoryFingerYInViewport, categoryViewportHeightPx,
                            )
                        }
                    }
                    // The dragged category is drawn as a floating copy in the same box, above the
                    // list, at the offset the drag writes.
                    draggingCategory.value?.let { CategoryDragOverlay(it, categoryFloatingY.floatValue) }
                }
                // After 120 + 8 dp, 292 of the card's 420 dp remain for presets.
                Spacer(Modifier.width(8.dp))
                // Presets
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    if (presets.isEmpty()) {
                        Column(Modifier.align(Alignment.Center).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(stringResource(R.string.brush_empty_category_title), color = morandi.text, fontSize = 13.sp)
                            // The first pinned category gets its own empty text; every other
                            // category shares one.
                            Text(stringResource(if (selectedCategory.value == PINNED_BRUSH_CATEGORIES[0]) R.string.brush_empty_fav_desc
                                else R.string.brush_empty_category_desc), color = morandi.subText, fontSize = 11.sp)
                        }
                    } else if (vm.brushPanelGridView) {
                        // Builds the cell content once per composition around the grid's drag
                        // states; each cell then calls it with its item scope and index.
                        val itemContent = BrushPanelPresetItem(
                            presets, vm, haptic, presetGridScrollState, autoScrollThreshold, maxScrollSpeed,
                            draggingPresetGridName, isBatchMode, isSearchActive, selectedCategory, view,
                            presetGridAutoScrollSpeed, reorderPresetName, presetGridCardWidthPx, presetGridCardHeightPx,
                            presetGridDragXOffsetInItem, presetGridDragYOffsetInItem, presetGridFloatingX, presetGridFloatingY,
                            presetGridFingerXInViewport, presetGridFingerYInViewport, presetGridViewportWidthPx,
                            presetGridViewportHeightPx, selectedPresets,
                        )
                        // Adaptive 76 dp: at 292 dp wide this fits 3 columns (292 / 76 = 3.8) of
                        // about 97 dp each.
                        LazyVerticalGrid(
                            GridCells.Adaptive(76.dp), state = presetGridScrollState,
                            modifier = Modifier.fillMaxSize().onSizeChanged {
                                // The viewport size bounds the grid drag's auto-scroll in both
                                // axes.
                                presetGridViewportWidthPx.floatValue = it.width.toFloat()
                                presetGridViewportHeightPx.floatValue = it.height.toFloat()
                            },
                        ) {
                            // Keyed by preset name, so a cell keeps its state while presets
                            // reorder during a drag.
                            items(presets.size, key = { presets[it].name }) { i -> itemContent(this, i) }
                        }
                        // The overlay shows only while the dragged name is still in this category.
                        // It takes its size from the card size measured in pixels, converted back
                        // to dp.
                        draggingPresetGridName.value?.let { n -> presets.firstOrNull { it.name == n } }?.let { p ->
                            with(density) {
                                PresetGridDragOverlay(p, presetGridFloatingX.floatValue, presetGridFloatingY.floatValue,
                                    presetGridCardWidthPx.floatValue.toDp(), presetGridCardHeightPx.floatValue.toDp(), isBrushModified(vm, p.name))
                            }
                        }
                    } else {
                        // Builds the row content once per composition around the list's drag
                        // states and the search query.
                        val itemContent = BrushPanelItemContent(
                            presets, vm, context, haptic, presetScrollState, presets, presetRowHeightPx, autoScrollThreshold,
                            maxScrollSpeed, draggingPresetName, isBatchMode, isSearchActive, selectedCategory, searchQuery, view,
                            presetListAutoScrollSpeed, reorderPresetName, presetListDragYOffsetInItem, presetListFloatingY,
                            presetListFingerYInViewport, presetListViewportHeightPx, selectedPresets,
                        )
                        LazyColumn(
                            state = presetScrollState, contentPadding = PaddingValues(0.dp),
                            modifier = Modifier.fillMaxSize().onSizeChanged { presetListViewportHeightPx.floatValue = it.height.toFloat() },
                        ) {
                            items(presets.size, key = BrushPanelItemKey({ (it as BrushPresetInfo).name }, presets)) { i -> itemContent(this, i) }
                        }
                        // The floating copy shows the preset's current favourite and modified
                        // marks.
                        draggingPresetName.value?.let { n -> presets.firstOrNull { it.name == n } }?.let { p ->
                            PresetListDragOverlay(p, presetListFloatingY.floatValue, vm.isFavoriteBrush(p.name), isBrushModified(vm, p.name))
                        }
                    }
                }
            }
        }
    }

    // ── Dialogs ──
    categoryMenuTarget.value?.let { cat ->
        val i = groups.indexOf(cat)
        // i is the category's index among the groups and is -1 for a pinned category, so pinned
        // ones never move up or down. Example with groups [A, B, C]: B (i = 1) can move up toward
        // A or down toward C; C, at lastIndex 2, cannot move down. Export shares each preset of
        // the category with its own call. Deleting the selected group falls back to the third
        // pinned category.
        CategoryMenuDialog(
            categoryName = cat,
            isBuiltIn = cat in PINNED_BRUSH_CATEGORIES || cat in BUILTIN_BRUSH_CATEGORIES,
            isSpecialPinned = cat in PINNED_BRUSH_CATEGORIES,
            canMoveUp = i > 0,
            canMoveDown = i >= 0 && i < groups.lastIndex,
            onDismiss = { categoryMenuTarget.value = null },
            onMoveUp = { vm.reorderBrushCategory(cat, groups[i - 1]) },
            onMoveDown = { vm.reorderBrushCategory(cat, groups[i + 1]) },
            onExportGroup = { presetsInCategory(vm, cat).forEach { shareBrushPreset(context, vm, it.name) } },
            onBatchManage = { selectedCategory.value = cat; vm.brushPanelSelectedCategory = cat; isBatchMode.value = true },
            onRename = { renameGroupTarget = cat },
            onDelete = {
                vm.deleteBrushGroup(cat)
                if (selectedCategory.value == cat) selectedCategory.value = PINNED_BRUSH_CATEGORIES[2]
            },
        )
    }
    // The selection follows the new name, so the panel keeps showing the renamed group.
    renameGroupTarget?.let { old ->
        RenameBrushGroupDialog(old, onDismiss = { renameGroupTarget = null }, onRename = { new ->
            vm.renameBrushGroup(old, new)
            if (selectedCategory.value == old) selectedCategory.value = new
            renameGroupTarget = null
        })
    }
    if (showNewGroup) {
        // The dialog gets every current category name, pinned ones included.
        NewBrushGroupDialog(categories, onDismiss = { showNewGroup = false }, onCreate = { vm.createBrushGroup(it); showNewGroup = false })
    }
    if (showNewPreset) {
        // The selected group, if any, is put first. Example: groups [A, B, C] with B selected give
        // [B, A, C]; with a pinned category selected they stay [A, B, C].
        val target = selectedCategory.value.takeIf { it in groups }
        NewBrushPresetDialog(listOfNotNull(target) + (groups - listOfNotNull(target)), onDismiss = { showNewPreset = false },
            onCreate = { base, group -> vm.createBrushPreset(base, group); showNewPreset = false })
    }
    reorderPresetName.value?.let { name ->
        val preset = vm.brushPresets.firstOrNull { it.name == name }
        // If the preset is gone, for example deleted or renamed, the menu target is cleared and
        // nothing is shown for it.
        if (preset == null) { reorderPresetName.value = null; return@let }
        // Up and down move the preset by -1 or +1 within the category selected when the menu is
        // composed.
        val cat = selectedCategory.value
        ReorderBrushMenu(
            presetName = name, isBuiltIn = preset.isBuiltIn, isFavorite = vm.isFavoriteBrush(name),
            isModified = isBrushModified(vm, name),
            onDismiss = { reorderPresetName.value = null },
            onToggleFavorite = { vm.toggleFavoriteBrush(name) },
            onShare = { shareBrushPreset(context, vm, name) },
            onReset = { vm.resetBrushPreset(name) },
            onUp = { vm.moveBrushPreset(name, cat, -1) },
            onDown = { vm.moveBrushPreset(name, cat, 1) },
            onMoveGroup = { movePresetTarget = name },
            onDuplicate = { vm.duplicateBrushPreset(name) },
            onRename = { renamePresetTarget = name },
            onDelete = { vm.deleteBrushPreset(name) },
        )
    }
    renamePresetTarget?.let { old ->
        RenameBrushPresetDialog(old, onDismiss = { renamePresetTarget = null }, onRename = { vm.renameBrushPreset(old, it); renamePresetTarget = null })
    }
    // Moves one preset into the chosen group and closes the dialog.
    movePresetTarget?.let { name ->
        MoveBrushGroupDialog(name, groups, onDismiss = { movePresetTarget = null }, onMove = { g ->
            vm.moveBrushPresetToGroup(name, g); movePresetTarget = null
        })
    }
    if (showBatchMove) {
        // Reuses the single-move dialog, with the count where a preset name would go and its own
        // title. Each ticked name is moved one by one, then the selection is cleared. The toast
        // text uses context.getString, because stringResource cannot run in the callback.
        MoveBrushGroupDialog("${selectedPresets.value.size}", groups, onDismiss = { showBatchMove = false }, onMove = { g ->
            selectedPresets.value.forEach { vm.moveBrushPresetToGroup(it, g) }
            Toast.makeText(context, context.getString(R.string.brush_batch_move_success), Toast.LENGTH_SHORT).show()
            selectedPresets.value = emptySet(); showBatchMove = false
        }, title = stringResource(R.string.brush_batch_move_dialog_title))
    }
}

/**
 * The studio of the selected preset: its size and opacity, and the scratchpad to try them. A
 * change goes to the engine at once (the scratchpad draws with it) and is kept in the preset when
 * the slider is let go.
 */
@Composable
private fun BrushStudioPage(vm: PaintViewModel, index: Int, onBack: () -> Unit) {
    // Null when the index no longer points at a preset; the title is then empty.
    val preset = vm.brushPresets.getOrNull(index)
    // Pushes the view model's current size and opacity to the engine once when the studio opens,
    // so the scratchpad draws with them.
    LaunchedEffect(Unit) {
        RalvalorCoreBridge.setBrushSize(vm.brushSize)
        RalvalorCoreBridge.setBrushOpacity(vm.brushOpacity)
    }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ReIconButton(R.drawable.ic_arrow_left, stringResource(R.string.common_close), onBack, size = 30.dp,
                iconTint = morandi.text, iconSize = 15.dp)
            Text(preset?.name ?: "", color = morandi.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Maps size onto 0..1 between the limits. hi is kept at least lo + 1, so the division is
        // never by zero when the limits meet. Example: lo 1, hi 100, size 25.75 gives 0.25, and a
        // slider value of 0.5 sets 50.5.
        val lo = vm.brushMinSizeLimit
        val hi = maxOf(vm.brushMaxSizeLimit, lo + 1.0)
        StudioSlider(stringResource(R.string.brush_studio_size), ((vm.brushSize - lo) / (hi - lo)).toFloat(), {
            vm.brushSize = lo + (hi - lo) * it
            RalvalorCoreBridge.setBrushSize(vm.brushSize)
        }, vm::saveCurrentBrushParams)
        // Opacity is already 0..1, so it is used directly.
        StudioSlider(stringResource(R.string.brush_studio_opacity), vm.brushOpacity.toFloat(), {
            vm.brushOpacity = it.toDouble()
            RalvalorCoreBridge.setBrushOpacity(vm.brushOpacity)
        }, vm::saveCurrentBrushParams)
        Spacer(Modifier.height(6.dp))
        // The scratchpad takes all the height left below the sliders.
        BrushStudioScratchpadPanel(vm, Modifier.fillMaxWidth().weight(1f))
    }
}

/**
 * A labelled slider over 0..1. The shown value is clamped, so a size beyond the limits sits at an
 * end, and the label doubles as its accessibility description.
 */
@Composable
private fun StudioSlider(label: String, value: Float, onChange: (Float) -> Unit, onRelease: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = morandi.subText, fontSize = 12.sp, modifier = Modifier.width(64.dp))
        ReSlider(value.coerceIn(0f, 1f), onChange, Modifier.weight(1f).semantics { contentDescription = label }, onValueRelease = onRelease)
    }
}
