/*
 * Produces the lambda a lazy list calls for each tab index. It fetches that category, compares it
 * with the shared selected state, and derives fill, outline, text colour and weight from that one
 * flag. Tapping writes the category into the state. Each tab reads that state during composition,
 * so the highlight moves to the tapped tab on the next recomposition.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.ui.theme.Morandi

// Item content for the joint category tabs; tapping a tab selects its category.
internal fun poseCategoryItem(
    items: List<JointCategory>,
    selectedCategoryState: MutableState<JointCategory>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val cat = items[index]
    val selected = selectedCategoryState.value == cat
    val background = if (selected) {
        // Selected tabs use the accent colour at 22% alpha.
        Morandi.accent.copy(alpha = 0.22f)
    } else {
        // Unselected tabs use the panel highlight at half opacity.
        Morandi.panelHi.copy(alpha = 0.5f)
    }
    val textColor = if (selected) Morandi.accent else Morandi.subText
    val border = if (selected) {
        // The outline uses the same 8 dp rounded shape as the clip, so the border and fill corners
        // line up.
        Modifier.border(1.dp, Morandi.accent.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
    } else {
        // For unselected tabs, a bare Modifier makes then() add nothing.
        Modifier
    }
    val onSelect = remember(cat) {
        { selectedCategoryState.value = cat }
    }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .then(border)
            .clickable(onClick = onSelect)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(cat.titleRes),
            color = textColor,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
