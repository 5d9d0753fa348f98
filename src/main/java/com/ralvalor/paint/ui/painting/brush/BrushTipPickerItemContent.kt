/*
 * Draws one cell of a lazy grid of brush tips, taking the item from the held list by index. The
 * tip's filename is compared with currentAsset, and that one flag picks the colours, border width
 * and background alpha. A click passes the filename to onSelectTip. The 56dp thumbnail layers a
 * checkerboard under either the tip's bitmap or a TipThumb fallback, with the name below on one
 * line.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.ui.theme.morandi

// Grid cell of the tip picker: thumbnail over the tip name, highlighted when it is the current tip.
class BrushTipPickerItemContent(
	val items: List<BrushTipItem>,
	val currentAsset: String,
	val cardBg: Color,
	val borderCol: Color,
	val onSelectTip: Function1<String, Unit>,
	val textMain: Color,
	) {
	/**
	 * index must lie within items, since items.get throws on an out-of-range position.
	 */
	@Composable
	operator fun invoke(scope: LazyGridItemScope, index: Int) {
		val tip = items.get(index)
		// Selection is by filename equality, so items sharing a filename would all be highlighted
		// together.
		val selected = tip.filename == currentAsset
		// Clip precedes background so the fill follows the rounded corners. Padding follows
		// clickable so the 6dp margin is tappable too. Selected cells use accent at alpha 0.2 with
		// a 1.5dp border; others use cardBg at 0.6 with 0.5dp.
		Column(
			modifier = Modifier
				.clip(RoundedCornerShape(8.dp))
				.background(
					color = (if (selected) morandi.accent else cardBg).copy(alpha = if (selected) 0.2f else 0.6f),
				)
				.border(
					width = if (selected) 1.5.dp else 0.5.dp,
					color = if (selected) morandi.accent else borderCol,
					shape = RoundedCornerShape(8.dp),
				)
				.clickable(onClick = { onSelectTip.invoke(tip.filename) })
				.padding(6.dp),
			verticalArrangement = Arrangement.spacedBy(4.dp),
			horizontalAlignment = Alignment.CenterHorizontally,
		) {
			Box(
				modifier = Modifier
					.size(56.dp)
					.clip(RoundedCornerShape(6.dp))
					.background(morandi.panel),
				contentAlignment = Alignment.Center,
			) {
				// Drawn first, so it sits behind the thumbnail and shows through transparent
				// pixels.
				CheckerboardBackground(
					modifier = Modifier
						.fillMaxSize()
						.clip(RoundedCornerShape(6.dp)),
				)
				// Held in a local so the null check lets it be used as non-null below.
				val bitmap = tip.bitmap
				if (bitmap != null) {
					Image(
						bitmap = bitmap.asImageBitmap(),
						contentDescription = null,
						modifier = Modifier
							.fillMaxSize()
							.padding(2.dp),
					)
				} else {
					// Used when the tip has no bitmap, building a thumbnail from its filename and
					// name.
					TipThumb(tip.filename, tip.name)
				}
			}
			// Long names are cut with an ellipsis instead of wrapping, keeping the label to one
			// line.
			Text(
				text = tip.name,
				modifier = Modifier.fillMaxWidth(),
				color = if (selected) morandi.accent else textMain,
				fontSize = 10.sp,
				textAlign = TextAlign.Center,
				maxLines = 1,
				overflow = TextOverflow.Ellipsis,
			)
		}
	}
}
