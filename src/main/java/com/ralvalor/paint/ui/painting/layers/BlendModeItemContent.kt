/*
 * Draws one row of a blend-mode list and applies that mode when the row is tapped. It reads the
 * mode string at index and looks up its label and icon. It then works out a single selected flag,
 * which sets the background tint, the icon and text colours, the font weight and whether a
 * trailing check appears. A tap gives a short haptic tick and then passes vm, modeIndex and the
 * mode string to applyMode.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.ui.components.pressScale
import com.ralvalor.paint.ui.theme.morandi

// 블렌드 모드 목록의 한 항목: 아이콘, 이름, 선택 표시를 그리고 누르면 해당 모드를 적용한다.
@Composable
fun LazyItemScope.BlendModeItemContent(
    items: List<String>,
    index: Int,
    current: String,
    haptic: HapticFeedback,
    vm: PaintViewModel,
    modeIndex: Int,
    modeIcons: Map<String, Int>,
) {
    // index must lie within items, or this lookup throws.
    val op = items[index]
    // The label comes from whichever string resource blendModeResId picks for op.
    val name = stringResource(blendModeResId(op))
    // 예전 이름 "diff" 도 "difference" 선택으로 표시한다.
    val selected = op == current || (op == "difference" && current == "diff")
    // remember keeps one interaction source across recompositions, so pressScale and clickable
    // watch the same press state.
    val mi = remember { MutableInteractionSource() }
    // clip comes before background so the tint follows the 8dp rounded corners rather than filling
    // a square.
    val cardMod = Modifier
        .fillMaxWidth()
        .padding(horizontal = 8.dp, vertical = 1.5.dp)
        .clip(RoundedCornerShape(8.dp))
        .background(if (selected) morandi.accent.copy(alpha = 0.16f) else Color.Transparent)
        .pressScale(mi, 0.98f)
    // clickable sits before the inner padding, so the padded area also takes taps. With indication
    // null there is no ripple; press feedback comes only from pressScale.
    Box(
        cardMod.clickable(interactionSource = mi, indication = null) {
            // The haptic tick fires before the mode is applied.
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            applyMode(vm, modeIndex, op)
        }.padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(iconFor(modeIcons, op)),
                contentDescription = null, modifier = Modifier.size(16.dp),
                tint = if (selected) morandi.accent else morandi.icon,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                name,
                color = if (selected) morandi.accent else morandi.text,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
            // The weighted spacer takes the leftover width and pushes the check icon to the row's
            // right edge.
            Spacer(Modifier.weight(1f))
            // For example, with current "diff" the "difference" row still gets the check.
            if (selected) {
                Icon(
                    painterResource(R.drawable.ic_check),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = morandi.accent,
                )
            }
        }
    }
}
