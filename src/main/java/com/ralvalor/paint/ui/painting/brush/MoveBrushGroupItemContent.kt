/*
 * Draws one entry of a lazy list of brush group names: the index selects a name from items, the
 * row shows that name's label from brushCategoryDisplayName, and a tap passes the raw name, not
 * the label, to onMove.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.ui.theme.morandi

class MoveBrushGroupItemContent(
    private val items: List<String>,
    private val onMove: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val groupName = items[index]
        val label = brushCategoryDisplayName(groupName)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .clickable { onMove(groupName) }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = label,
                color = morandi.text,
                fontSize = 14.sp,
            )
        }
    }
}
