/*
 * Draws one round swatch for the colour string at a given index of items, and makes tapping it
 * change the accent colour. A swatch is marked selected, with an accent ring and a white check
 * icon, only when Monet is off and the accent matches its hex.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateAccentColor
import com.ralvalor.paint.core.updateMonetEnabled
import com.ralvalor.paint.ui.theme.AppColors
import com.ralvalor.paint.ui.theme.parseColor

internal class ColorItemContent(
    private val items: List<String>,
    private val vm: PaintViewModel,
    private val colors: AppColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val hex = items[index]
        // The match ignores case, so an accent of "#ff0000" selects a swatch of "#FF0000". While
        // Monet is on, no swatch is selected.
        val isSelected = !vm.monetEnabled && vm.accentColorHex.equals(hex, ignoreCase = true)
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(parseColor(hex))
                .then(
                    if (isSelected) Modifier.border(2.5.dp, colors.accent, CircleShape)
                    else Modifier
                )
                .clickable {
                    // Turning Monet off before setting the accent matters: isSelected needs Monet
                    // off, so otherwise the tapped swatch would never show as chosen.
                    if (vm.monetEnabled) vm.updateMonetEnabled(false)
                    vm.updateAccentColor(hex)
                },
            contentAlignment = Alignment.Center,
        ) {
            // Uses the same isSelected value as the border, so the ring and the check always
            // appear together.
            if (isSelected) {
                Icon(
                    painter = painterResource(R.drawable.ic_check),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.White,
                )
            }
        }
    }
}
