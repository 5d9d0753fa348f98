/*
 * Renders one row of a category list inside a lazy list. The row looks up its category string by
 * index and compares it with a shared selected-category state. Clicking the row writes that
 * category back into the state, so rows built with the same state show one selection.
 */
package com.ralvalor.paint.ui.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.ui.theme.morandi

class CategoryPickerItem(
    private val items: List<String>,
    private val selected: MutableState<String>,
) {
    /**
     * Index must lie within items; otherwise List.get throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cat = items[index]
        // Plain string equality, so duplicate names in items would all show as selected together.
        val isSelected = selected.value == cat

        // Selected category is highlighted and marked with a check icon.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(if (isSelected) morandi.accent.copy(alpha = 0.16f) else Color.Transparent).clickable { selected.value = cat }.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When selected, the text switches to the accent color and SemiBold weight, matching
            // the row background tinted with the accent at 16% alpha.
            Text(text = cat, color = if (isSelected) morandi.accent else morandi.text, fontSize = 13.sp, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal)
            if (isSelected) {
                // contentDescription is null, so accessibility services treat the check icon as
                // decorative.
                Icon(painter = painterResource(R.drawable.ic_check), contentDescription = null, modifier = Modifier.size(16.dp), tint = morandi.accent)
            }
        }
    }
}
