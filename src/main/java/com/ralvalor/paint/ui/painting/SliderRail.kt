/*
 * Shows the brush's size and opacity as two vertical sliders, and writes each drag back through
 * updateBrushSize and updateBrushOpacity. The size slider maps its track onto the preset's size
 * limits: the slider position is the square root of the size's fraction of the range, and the
 * slider writes back the square of the position.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateBrushOpacity
import com.ralvalor.paint.core.updateBrushSize
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.ReVerticalSlider
import com.ralvalor.paint.ui.components.reportUiSlot
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * The slider rail: brush size over brush opacity, each on a vertical slider with its value under
 * it. The size slider runs over the preset's size limits on a square scale, so small sizes get
 * most of the track.
 */
@Composable
fun SliderRail(vm: PaintViewModel, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(16.dp)
    val lo = vm.brushMinSizeLimit
    // The span is kept at 1e-3 or more, so the division below never divides by zero when the two
    // limits are equal.
    val span = (vm.brushMaxSizeLimit - lo).coerceAtLeast(1e-3)
    Column(
        modifier
            .reportUiSlot(vm, UiPanelSlot.SLIDER_RAIL)
            .shadow(10.dp, shape, spotColor = Color.Black.copy(alpha = 0.5f))
            .clip(shape)
            .background(morandi.panel.copy(alpha = vm.popupPanelOpacity))
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val sizeLabel = stringResource(R.string.slider_brush_size)
        // The position is the square root of the fraction, clamped to the range 0 to 1, and the
        // callback squares it back. For example, with limits of 1 and 101, a size of 26 is a
        // fraction of 0.25, which sits at 0.5 on the track. Moving the slider to 0.5 gives 1 +
        // 0.25 × 100 = 26.
        ReVerticalSlider(
            sqrt(((vm.brushSize - lo) / span).coerceIn(0.0, 1.0)).toFloat(),
            { f -> vm.updateBrushSize(lo + f.toDouble() * f * span) },
            Modifier.height(140.dp).semantics { contentDescription = sizeLabel },
        )
        // The label shows the size rounded to a whole number.
        Text("${vm.brushSize.roundToInt()}", color = morandi.subText, fontSize = 10.sp)
        val opacityLabel = stringResource(R.string.slider_brush_opacity)
        // Opacity uses the slider's value directly, with no rescaling.
        ReVerticalSlider(
            vm.brushOpacity.toFloat(),
            { f -> vm.updateBrushOpacity(f.toDouble()) },
            Modifier.height(100.dp).semantics { contentDescription = opacityLabel },
        )
        // The label shows opacity as a rounded percentage. For example, 0.456 is shown as "46%".
        Text("${(vm.brushOpacity * 100).roundToInt()}%", color = morandi.subText, fontSize = 10.sp)
    }
}
