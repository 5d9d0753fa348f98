package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralvalor.paint.R
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.roundToInt

/** Types an exact value for a slider: a number between [min] and [max] (clamped), in [unit]. */
@Composable
fun NumericValueInputDialog(
    title: String,
    current: Float,
    min: Float,
    max: Float,
    unit: String,
    onConfirm: (Float) -> Unit,
    onDismiss: () -> Unit,
) {
    var text by remember { mutableStateOf(if (current == current.roundToInt().toFloat()) current.roundToInt().toString() else current.toString()) }
    val value = text.trim().toFloatOrNull()
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.width(260.dp).clip(RoundedCornerShape(16.dp)).background(morandi.panel).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, color = morandi.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                BasicTextField(
                    text, { text = it }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    textStyle = TextStyle(color = morandi.text, fontSize = 14.sp), cursorBrush = SolidColor(morandi.accent),
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(6.dp)).background(morandi.panelHi).padding(8.dp),
                )
                Text(unit, color = morandi.subText, fontSize = 12.sp, modifier = Modifier.padding(start = 6.dp))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                ReTextButton(stringResource(R.string.common_cancel), onDismiss)
                ReTextButton(stringResource(R.string.common_apply), { value?.let { onConfirm(it.coerceIn(min, max)) } }, primary = true, enabled = value != null)
            }
        }
    }
}
