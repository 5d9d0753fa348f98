/*
 * Draws one brush preset as a row of the one-column list or as a card of the grid, both built on
 * the same thumbnail and touch helpers. PresetThumb shows the decoded thumbnail over a tile and
 * marks modified presets with a dot. presetTouch gives both the preset's tap and long press unless
 * a reorder modifier is passed, which then takes the touches alone. Selection, favourite, batch
 * and active flags all arrive as parameters, and the composables keep no state of their own.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.ui.theme.morandi

/**
 * The preset's own tap and long press, unless the reorder gesture ([reorderModifier]) takes the
 * touches: it has its own tap and long press.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.presetTouch(reorderModifier: Modifier?, onTap: () -> Unit, onLongPress: () -> Unit): Modifier =
    reorderModifier?.let { then(it) } ?: combinedClickable(onLongClick = onLongPress, onClick = onTap)

/** The preset's thumbnail, or a plain tile until it is decoded; a dot marks a modified preset. */
@Composable
private fun PresetThumb(preset: BrushPresetInfo, isModified: Boolean, modifier: Modifier) {
    // The tile is drawn first, so the thumbnail covers it once rememberPresetThumb returns a
    // bitmap; while that is null, the tile shows alone.
    Box(modifier.clip(RoundedCornerShape(6.dp)).background(morandi.panel.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
        rememberPresetThumb(preset.name, preset.thumbBytes)?.let {
            Image(it.asImageBitmap(), null, Modifier.fillMaxSize())
        }
        // The dot is drawn after the image, so it stays on top at the top-end corner.
        if (isModified) Box(Modifier.align(Alignment.TopEnd).padding(3.dp).size(6.dp).clip(CircleShape).background(morandi.accent))
    }
}

/** One preset of the one-column list. */
@Composable
internal fun PresetListRow(
    preset: BrushPresetInfo,
    isSelected: Boolean,
    isFav: Boolean,
    isModified: Boolean,
    isBatchMode: Boolean,
    isBatchChecked: Boolean,
    categoryChip: String?,
    onTap: () -> Unit,
    onToggleFav: () -> Unit,
    onLongPress: () -> Unit,
    reorderModifier: Modifier?,
    modifier: Modifier = Modifier,
) {
    // 52 dp must match the row height BrushPanel uses for its list drag maths. The highlight marks
    // the current preset or a ticked one. presetTouch comes after the clip, so its touch area
    // keeps the rounded shape.
    Row(
        modifier.fillMaxWidth().height(52.dp).padding(vertical = 2.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (isSelected || isBatchChecked) morandi.accent.copy(alpha = 0.16f) else Color.Transparent)
            .presetTouch(reorderModifier, onTap, onLongPress)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In batch mode a check circle leads the row and shows whether this preset is ticked.
        if (isBatchMode) {
            Icon(painterResource(if (isBatchChecked) R.drawable.ic_circle_check else R.drawable.ic_circle), null,
                Modifier.size(16.dp), tint = if (isBatchChecked) morandi.accent else morandi.subText)
            Spacer(Modifier.width(6.dp))
        }
        PresetThumb(preset, isModified, Modifier.size(38.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Text(preset.name, color = if (isSelected) morandi.accent else morandi.text, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The category line appears only when a chip text is given.
            if (categoryChip != null) Text(categoryChip, color = morandi.subText, fontSize = 10.sp, maxLines = 1)
        }
        // The star is hidden in batch mode. It has its own clickable, so a tap on it toggles the
        // favourite instead of reaching the row.
        if (!isBatchMode) {
            Box(Modifier.size(30.dp).clip(CircleShape).combinedClickable(onClick = onToggleFav), contentAlignment = Alignment.Center) {
                Icon(painterResource(if (isFav) R.drawable.ic_star_filled else R.drawable.ic_star),
                    stringResource(if (isFav) R.string.brush_fav_remove else R.string.brush_fav_add),
                    Modifier.size(14.dp), tint = if (isFav) Color(0xFFD4A373) else morandi.subText)
            }
        }
    }
}

/** One preset of the grid. */
@Composable
internal fun PresetGridCard(
    preset: BrushPresetInfo,
    isActive: Boolean,
    isModified: Boolean,
    isBatchMode: Boolean,
    isSelected: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier?,
    cardModifier: Modifier,
) {
    // modifier is the reorder gesture, handed to presetTouch; cardModifier is applied outermost.
    // Only the active preset gets a border, while a batch-selected one is only tinted.
    Column(
        cardModifier.padding(3.dp).clip(RoundedCornerShape(8.dp))
            .background(if (isActive || isSelected) morandi.accent.copy(alpha = 0.16f) else Color.Transparent)
            .then(if (isActive) Modifier.border(1.dp, morandi.accent, RoundedCornerShape(8.dp)) else Modifier)
            .presetTouch(modifier, onTap, onLongPress)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            // The square thumbnail fills the card's width; in a 97 dp cell, minus 3 + 4 dp padding
            // on each side, it is about 83 dp.
            PresetThumb(preset, isModified, Modifier.fillMaxWidth().aspectRatio(1f))
            // The batch check sits at the top start, clear of the modified dot at the top end.
            if (isBatchMode) {
                Icon(painterResource(if (isSelected) R.drawable.ic_circle_check else R.drawable.ic_circle), null,
                    Modifier.align(Alignment.TopStart).padding(3.dp).size(14.dp),
                    tint = if (isSelected) morandi.accent else morandi.subText)
            }
        }
        Spacer(Modifier.height(3.dp))
        Text(preset.name, color = if (isActive) morandi.accent else morandi.text, fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
