/*
 * Builds the item content for a lazy grid of built-in 3D models. The returned lambda receives a
 * cell index, looks up that entry's model and its title and subtitle string resources, and draws
 * an icon tile beside two lines of text. Tapping a cell asks the view model to create a 3D layer
 * for the model and then closes the picker through the supplied callback. The items list must hold
 * an entry for every index the grid passes in.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.create3DLayer
import com.ralvalor.paint.model.BuiltinModel3D
import com.ralvalor.paint.ui.theme.morandi

// Grid cell for one built-in 3D model; tapping it picks the model and dismisses the sheet.
internal fun Model3DPickerItem(
    items: List<Triple<BuiltinModel3D, Int, Int>>,
    vm: PaintViewModel,
    onDismiss: () -> Unit
): @Composable LazyGridItemScope.(Int) -> Unit = { i: Int ->
    val (model, titleRes, subtitleRes) = items[i]
    val iconRes = when (model) {
        // The when is used as a value with no else branch, so a new BuiltinModel3D constant will
        // not compile until it is given an icon here. Several models share one drawable.
        BuiltinModel3D.ANIME_BOY -> R.drawable.ic_author
        BuiltinModel3D.ANIME_GIRL -> R.drawable.ic_author
        BuiltinModel3D.CAT -> R.drawable.ic_heart
        BuiltinModel3D.HEAD_MANNEQUIN -> R.drawable.ic_focus_view
        BuiltinModel3D.CUBE -> R.drawable.ic_rect
        BuiltinModel3D.SPHERE -> R.drawable.ic_circle
        BuiltinModel3D.CYLINDER -> R.drawable.ic_sliders
        BuiltinModel3D.BODY_MANNEQUIN -> R.drawable.ic_author
        BuiltinModel3D.BODY_SIT -> R.drawable.ic_author
    }
    Box(
        Modifier
            .fillMaxWidth()
            .height(82.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(morandi.panelHi)
            .border(1.dp, morandi.border.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            .clickable {
                // create3DLayer is called before onDismiss, so the layer request is made while the
                // picker is still shown.
                vm.create3DLayer(model)
                onDismiss()
            }
            .padding(12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Fills the padded area of the 82 dp cell and centres the icon tile and text vertically.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(morandi.accent.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                // With contentDescription null, accessibility services announce only the title and
                // subtitle text.
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = morandi.accent
                )
            }
            // weight(1f) gives the text column whatever width remains after the 40 dp tile and the
            // 10 dp gap. Long titles are cut to one line instead of widening the row.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    stringResource(titleRes),
                    color = morandi.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                Spacer(Modifier.height(2.dp))
                // The subtitle uses a smaller, muted style and is also limited to one line.
                Text(stringResource(subtitleRes), color = morandi.subText, fontSize = 10.sp, maxLines = 1)
            }
        }
    }
}
