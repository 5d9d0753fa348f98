/*
 * Provides four composable lambdas of one shape: each takes a tint color and draws a Material3
 * Icon from its own drawable, labelled with a localized string resource for accessibility. Because
 * they share one type, a tab row can hold them interchangeably and choose the tint itself, for
 * example to mark the selected tab.
 */
package com.ralvalor.paint.ui.painting.quickcolor

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R

// Иконки вкладок выбора цвета (круг, палитра, квадрат, ползунки), 17dp,
// окрашиваются переданным `tint`.
internal val colorWheelIcon: @Composable (Color) -> Unit = { tint ->
    Icon(
        painter = painterResource(R.drawable.ic_tabler_color_wheel),
        contentDescription = stringResource(R.string.color_tab_wheel),
        modifier = Modifier.size(17.dp),
        tint = tint,
    )
}

/**
 * The palette tab shows the grid drawable rather than a palette-named one.
 */
internal val paletteIcon: @Composable (Color) -> Unit = { tint ->
    Icon(
        painter = painterResource(R.drawable.ic_grid),
        contentDescription = stringResource(R.string.color_tab_palette),
        modifier = Modifier.size(17.dp),
        tint = tint,
    )
}

internal val squareIcon: @Composable (Color) -> Unit = { tint ->
    Icon(
        painter = painterResource(R.drawable.ic_tabler_color_square),
        contentDescription = stringResource(R.string.color_tab_square),
        modifier = Modifier.size(17.dp),
        tint = tint,
    )
}

/**
 * The slider tab shows the sliders drawable, at the same size as the other three icons.
 */
internal val sliderIcon: @Composable (Color) -> Unit = { tint ->
    Icon(
        painter = painterResource(R.drawable.ic_sliders),
        contentDescription = stringResource(R.string.color_tab_slider),
        modifier = Modifier.size(17.dp),
        tint = tint,
    )
}
