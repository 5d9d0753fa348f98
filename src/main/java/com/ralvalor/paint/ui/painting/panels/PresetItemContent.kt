/*
 * Draws one pose preset chip in a lazy list. It reads the (key, label resource) pair at index i
 * and checks whether that key is the model's current posePreset. It then styles the chip as active
 * or inactive. Clicking the chip runs a PosePresetAction, which applies that preset through the
 * view model.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.Model3DState
import com.ralvalor.paint.ui.theme.morandi

internal class PresetItemContent(
    private val items: List<Pair<String, Int>>,
    private val state: Model3DState,
    private val vm: PaintViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val (key, labelRes) = items[i]
        // The comparison ignores case, so a key that differs only in letter case still marks the
        // chip active.
        val isActive = state.posePreset.equals(key, ignoreCase = true)
        val bg = if (isActive) morandi.accent else morandi.panelHi
        val fg = if (isActive) Color.White else morandi.text
        // Active chips get only the accent fill. Inactive chips also get a faint 1dp outline with
        // the same 10dp corners as the clip.
        val outlineMod = if (isActive) Modifier else Modifier.border(1.dp, morandi.border.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
        Box(
            modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(bg).then(outlineMod)
                .clickable(onClick = remember(vm, key) { PosePresetAction(vm, key) })
                .padding(horizontal = 11.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                stringResource(labelRes),
                color = fg, fontSize = 11.sp,
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
