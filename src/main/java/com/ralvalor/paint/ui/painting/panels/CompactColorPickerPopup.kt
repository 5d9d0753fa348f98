package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralvalor.paint.R
import com.ralvalor.paint.ui.components.ReSlider
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.theme.morandi

/** A small colour picker: hue, saturation and brightness sliders over a swatch of the colour; apply hands it on. */
@Composable
fun CompactColorPickerPopup(
    title: String,
    initialColor: Color,
    onColorSelected: (Color) -> Unit,
    onDismiss: () -> Unit,
) {
    val start = remember(initialColor) { colorToHsv(initialColor) }
    var h by remember(initialColor) { mutableFloatStateOf(start[0]) }
    var s by remember(initialColor) { mutableFloatStateOf(start[1]) }
    var v by remember(initialColor) { mutableFloatStateOf(start[2]) }
    val color = Color.hsv(h, s, v, initialColor.alpha)
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.width(280.dp).clip(RoundedCornerShape(16.dp)).background(morandi.panel).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, color = morandi.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Box(Modifier.fillMaxWidth().height(36.dp).clip(RoundedCornerShape(8.dp)).background(color))
            for ((label, value, set) in listOf(
                Triple(stringResource(R.string.blend_hue), h / 360f) { f: Float -> h = f * 360f },
                Triple(stringResource(R.string.blend_saturation), s) { f: Float -> s = f },
                Triple(stringResource(R.string.blend_value), v) { f: Float -> v = f },
            )) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, color = morandi.subText, fontSize = 11.sp, modifier = Modifier.width(72.dp))
                    ReSlider(value, set, Modifier.weight(1f))
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                ReTextButton(stringResource(R.string.common_cancel), onDismiss)
                ReTextButton(stringResource(R.string.common_apply), { onColorSelected(color); onDismiss() }, primary = true)
            }
        }
    }
}

/** Hue (0..360), saturation and value (0..1) of [c]. */
private fun colorToHsv(c: Color): FloatArray {
    val v = maxOf(c.red, c.green, c.blue)
    val d = v - minOf(c.red, c.green, c.blue)
    val h = when {
        d == 0f -> 0f
        v == c.red -> 60f * ((c.green - c.blue) / d)
        v == c.green -> 60f * ((c.blue - c.red) / d + 2f)
        else -> 60f * ((c.red - c.green) / d + 4f)
    }
    return floatArrayOf((h + 360f) % 360f, if (v > 0f) d / v else 0f, v)
}
