/*
 * Shows the quick brush presets in a floating window with three layouts: an editor list while
 * editing, a vertical column when the model is in landscape mode, and a horizontal strip
 * otherwise. All three layouts share one place from rememberQuickWindowPlace. The editor and
 * landscape drag handlers both move the model's quickBrushWindowX/Y and save on drag end or
 * cancel, so switching between those layouts leaves the window where it is. A short toast under
 * the frame is driven by a text state and a revision counter, and both are handed to
 * QuickBrushItemContent. QuickBrushItem draws one preset.
 */
package com.ralvalor.paint.ui.painting.quickbrush

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.quickBrushFavorites
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.PanelCloseButton
import com.ralvalor.paint.ui.painting.brush.rememberPresetThumb
import com.ralvalor.paint.ui.theme.morandi
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.delay
import com.ralvalor.paint.ui.painting.QuickWindowFrame
import com.ralvalor.paint.ui.painting.rememberQuickWindowPlace
import com.ralvalor.paint.ui.painting.quickWindowOffset

/**
 * The floating quick brush window: the favourite presets, a tap applies one (brush tool), a long
 * press names it. A strip on a portrait screen, a column on a landscape one; the pencil opens the
 * list editor (order, remove).
 */
@Composable
fun QuickBrushWindow(
    model: PaintViewModel,
    hazeState: HazeState?,
    popupOpacity: Float,
    onClose: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    // The place carries the default size, screen size and measured-size state that every drag
    // handler below receives, and the handlers fall back on those defaults while the measured size
    // is still zero.
    val place = rememberQuickWindowPlace(model::quickBrushWindowX, model::quickBrushWindowY, 240.dp, 54.dp)
    val toastText = remember { mutableStateOf("") }
    // The revision starts at 0 and is a counter rather than a flag, so showing the same text twice
    // still changes the key and restarts the effect below.
    val toastRevision = remember { mutableLongStateOf(0L) }
    var toastVisible by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    // Every lazy list below uses the preset name as the item key, so names must be unique in this
    // list, because Compose lazy lists reject duplicate keys.
    val favorites = model.quickBrushFavorites

    // A new revision cancels the running effect and starts a fresh one, so the toast stays up for
    // 1200 ms after the latest bump rather than the first.
    LaunchedEffect(toastRevision.longValue) {
        // Skips the first composition, so no empty toast flashes when the window opens.
        if (toastRevision.longValue == 0L) return@LaunchedEffect
        toastVisible = true
        delay(1200)
        toastVisible = false
    }

    // The toast sits in the same offset column as the frame, so it appears just under the window
    // and moves with it.
    Column(Modifier.quickWindowOffset(place)) {
        QuickWindowFrame(
            model, UiPanelSlot.QUICK_BRUSH, place, model::quickBrushWindowWidth, model::quickBrushWindowHeight, hazeState, popupOpacity,
            contentPadding = 6.dp,
        ) {
            // Editing swaps the whole content for a fixed 240 dp list; the check button and the
            // close button share the top row, which is also the drag handle.
            if (editing) {
                Column(Modifier.width(240.dp)) {
                    // The full 34 dp row takes drags, but the check button and the close button
                    // are clickable children inside it and still take their taps.
                    Row(
                        Modifier.fillMaxWidth().height(34.dp)
                            .pointerInput(Unit, QuickBrushEditorDragHandler(place.defaultW, place.defaultH, model, place.screenWidthPx, place.screenHeightPx, place.windowSize)),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        SmallButton(R.drawable.ic_check) { editing = false }
                        PanelCloseButton(onClick = onClose)
                    }
                    // The list is capped at 280 dp high and scrolls beyond that.
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 280.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        items(favorites.size, key = { favorites[it].name }) { index ->
                            QuickBrushPresetItem(favorites, index, favorites, model, morandi)
                        }
                    }
                }
            } else if (model.isLandscapeMode) {
                // The item content is built once for this layout and then called for each index
                // with the item scope, the current composer and a changed value of 0.
                val itemContent = QuickBrushItemContent(favorites, model, haptic, toastText, toastRevision)
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // In landscape only the small grip drags the window, so the presets themselves
                    // stay free for taps and long presses.
                    Grip(Modifier.pointerInput(Unit, QuickBrushColumnDragHandler(place.defaultW, place.defaultH, model, place.screenWidthPx, place.screenHeightPx, place.windowSize)))
                    LazyColumn(
                        Modifier.heightIn(max = 300.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        items(favorites.size, key = { favorites[it].name }) { index -> itemContent(this, index, currentComposer, 0) }
                    }
                    // The pencil only flips local state; the editing flag is not kept in the
                    // model, so a window composed anew opens in the normal layout.
                    SmallButton(R.drawable.ic_pencil) { editing = true }
                    PanelCloseButton(onClick = onClose)
                }
            } else {
                val itemContent = QuickBrushItemContent(favorites, model, haptic, toastText, toastRevision)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The strip uses its own drag handler class, QuickBrushDragHandler, rather
                    // than the column handler above.
                    Grip(Modifier.pointerInput(Unit, QuickBrushDragHandler(place.defaultW, place.defaultH, model, place.screenWidthPx, place.screenHeightPx, place.windowSize)))
                    // The strip is capped at 300 dp wide and scrolls horizontally past that, with
                    // 2 dp of padding at both ends.
                    LazyRow(
                        Modifier.widthIn(max = 300.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        contentPadding = PaddingValues(horizontal = 2.dp),
                    ) {
                        items(favorites.size, key = { favorites[it].name }) { index -> itemContent(this, index, currentComposer, 0) }
                    }
                    SmallButton(R.drawable.ic_pencil) { editing = true }
                    PanelCloseButton(onClick = onClose)
                }
            }
        }
        // Visibility is switched only by the revision effect above, and the text is read from
        // toastText.
        if (toastVisible) {
            Text(
                toastText.value,
                Modifier.padding(top = 6.dp).clip(RoundedCornerShape(8.dp)).background(morandi.panel.copy(alpha = 0.94f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = morandi.text,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun Grip(modifier: Modifier) {
    // A 24 dp touch target around a 12 by 3 dp pill, so the drag handle is easier to hit than the
    // mark it shows.
    Box(modifier.size(24.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.width(12.dp).height(3.dp).clip(CircleShape).background(morandi.icon.copy(alpha = 0.3f)))
    }
}

@Composable
private fun SmallButton(icon: Int, onClick: () -> Unit) {
    // The icon has no content description, so it is announced through the clickable box alone.
    Box(Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(painterResource(icon), null, Modifier.size(16.dp), tint = morandi.icon)
    }
}

/** One favourite preset: its thumbnail (or the brush icon), ringed while it is the brush in use. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun QuickBrushItem(
    info: BrushPresetInfo,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null thumbnail falls back to the generic brush icon below.
    val thumb = rememberPresetThumb(info.name, info.thumbBytes)
    // While selected, the tile gets both a tinted background and a 1.5 dp accent border; otherwise
    // `then` adds an empty Modifier and only the plain panel colour stays.
    Box(
        modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
            .background(if (selected) morandi.accent.copy(alpha = 0.22f) else morandi.panelHi)
            .then(if (selected) Modifier.border(1.5.dp, morandi.accent, RoundedCornerShape(10.dp)) else Modifier)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.Center,
    ) {
        if (thumb != null) Image(thumb.asImageBitmap(), info.name, Modifier.fillMaxSize())
        else Icon(painterResource(R.drawable.ic_brush), info.name, Modifier.size(18.dp), tint = morandi.icon)
    }
}

/** [QuickBrushItem] as the list's item lambdas call it, with the composer handed over. */
@JvmName("QuickBrushItemWithComposer")
internal fun QuickBrushItem(
    info: BrushPresetInfo,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier?,
    composer: Composer,
    changed: Int,
    defaults: Int,
) {
    // A null modifier becomes the empty Modifier, so callers that pass null get the default
    // layout.
    val content: @Composable () -> Unit = { QuickBrushItem(info, selected, onClick, onLongClick, modifier ?: Modifier) }
    // Runs the composable lambda directly with the given composer and changed value.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed)
}
