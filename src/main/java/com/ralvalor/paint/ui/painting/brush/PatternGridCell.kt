/*
 * Draws one pattern cell of a lazy grid: a thumbnail laid over a checkerboard, with the pattern's
 * name beneath. The cell is tinted with the accent color when its filename equals the current
 * pattern. It is built once with the item list, the current filename, colors and a selection
 * callback, and the grid then invokes it with an index. Tapping a cell passes that item's filename
 * to the callback. The highlight follows only the currentPattern held by this instance, so a
 * changed selection shows after a new instance is made.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.ui.theme.morandi

/**
 * Grid cell for one pattern: a checkerboard-backed thumbnail with the pattern name below,
 * highlighted with the accent color when it is the current pattern.
 */
class PatternGridCell(
    private val items: List<PatternItem>,
    private val currentPattern: String,
    private val cardBg: Color,
    private val borderCol: Color,
    private val onSelectPattern: (String) -> Unit,
    private val textMain: Color,
) {
    /**
     * Draws the cell at index, which must lie within items or the list lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Selection is matched by filename, not by display name, so items sharing a name are
        // highlighted independently.
        val selected = item.filename == currentPattern
        // Clip comes before background and border so both follow the 8dp rounded shape. Clickable
        // comes before padding, so taps on the padded edge also select the pattern.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (selected) morandi.accent.copy(alpha = 0.2f) else cardBg.copy(alpha = 0.6f),
                )
                .border(
                    width = if (selected) 1.5.dp else 0.5.dp,
                    color = if (selected) morandi.accent else borderCol,
                    shape = RoundedCornerShape(8.dp),
                )
                .clickable { onSelectPattern(item.filename) }
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The thumbnail frame is fixed at 56dp, and the checkerboard is drawn first so the
            // pattern's transparent pixels show it through.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(morandi.panel),
                contentAlignment = Alignment.Center,
            ) {
                CheckerboardBackground(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)))
                // PatternThumb draws nothing until its bitmap is decoded, so until then the
                // checkerboard shows alone.
                PatternThumb(filename = item.filename, contentDescription = item.name)
            }
            // Names are cut to one ellipsized line so a long name cannot make the cell taller.
            Text(
                text = item.name,
                modifier = Modifier.fillMaxWidth(),
                color = if (selected) morandi.accent else textMain,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
        }
    }
}
