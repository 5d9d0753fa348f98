/*
 * Fills a lazy list with canvas background choices, one entry per string: the "DEFAULT" sentinel
 * becomes a pill-shaped follow-theme button, and every other string becomes a round swatch filled
 * with its parsed color. The highlighted entry is read from the view model's canvasBgColorHex, so
 * it tracks that one shared value. Tapping any entry stores its string, saves the config and
 * forces a re-render, in that order.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.forceReRender
import com.ralvalor.paint.core.saveConfig
import com.ralvalor.paint.ui.theme.AppColors
import com.ralvalor.paint.ui.theme.parseColor

/**
 * As an extension on LazyListScope it can be spliced into a larger lazy list; each string in items
 * becomes exactly one list entry.
 */
internal fun LazyListScope.ThemeSettingsItemContent(
    items: List<String>,
    vm:    PaintViewModel,
    colors: AppColors,
) {
    items(items) { item ->
        if (item == "DEFAULT") {
            // A blank stored value also counts as the default, so an empty or cleared setting
            // still shows the follow option as selected.
            val isDefaultActive: Boolean =
                (vm.canvasBgColorHex == "DEFAULT") || vm.canvasBgColorHex.isBlank()
            // The 19dp corner radius is half the 38dp height, which makes the box a full pill; the
            // border reuses that shape so it follows the clipped edge.
            Box(
                modifier = Modifier
                    .height(38.dp)
                    .clip(RoundedCornerShape(19.dp))
                    .background(colors.panelHi)
                    .then(
                        if (isDefaultActive) Modifier.border(
                            width = 2.dp,
                            color = colors.accent,
                            shape = RoundedCornerShape(19.dp)
                        )
                        else Modifier
                    )
                    .clickable {
                        // The value is assigned before saveConfig and forceReRender, so both calls
                        // run after the view model holds the new choice.
                        vm.canvasBgColorHex = "DEFAULT"
                        vm.saveConfig()
                        vm.forceReRender()
                    }
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The check icon and its spacer appear only when selected, so an active pill
                    // is 19dp wider (15dp icon plus 4dp gap).
                    if (isDefaultActive) {
                        Icon(
                            painter = painterResource(R.drawable.ic_check),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = colors.accent
                        )
                        Spacer(Modifier.width(4.dp))
                    }
                    Text(
                        text = stringResource(R.string.theme_canvas_bg_follow),
                        color = if (isDefaultActive) colors.accent else colors.text,
                        fontSize = 12.sp,
                        fontWeight = if (isDefaultActive) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        } else {
            val parsedColor: Color =
                item.parseColor()
            // The match ignores case, so a stored "#ffffff" still selects a "#FFFFFF" swatch.
            val isActive: Boolean = vm.canvasBgColorHex.equals(item, true)
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(parsedColor)
                    .then(
                        if (isActive) Modifier.border(
                            width = 2.5.dp,
                            color = colors.accent,
                            shape = CircleShape
                        )
                        else Modifier
                    )
                    .clickable {
                        vm.canvasBgColorHex = item
                        vm.saveConfig()
                        vm.forceReRender()
                    },
                contentAlignment = Alignment.Center
            ) {
                // Brightness is a weighted sum of the 0..1 channels (0.299 red, 0.587 green, 0.114
                // blue); pure yellow gives 0.886 and gets a black check, while pure blue gives
                // 0.114 and gets a white one.
                if (isActive) {
                    // Dark check mark on light swatches, white on dark ones
                    val isLight: Boolean =
                        ((parsedColor.red) * 0.299) + ((parsedColor.green) * 0.587) + ((parsedColor.blue) * 0.114) > 0.6
                    Icon(
                        painter = painterResource(R.drawable.ic_check),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (isLight) Color.Black else Color.White
                    )
                }
            }
        }
    }
}
