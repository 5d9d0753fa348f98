package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.roundToInt

/**
 * Asks for an exact value between [min] and [max], shown with [unit]. The typed number is clamped
 * into the range before [onConfirm]; text that is no number confirms nothing. Both buttons close
 * the dialog through [onDismiss].
 */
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
    // Whole values are shown without a decimal point.
    var text by remember {
        mutableStateOf(if (current == current.roundToInt().toFloat()) current.roundToInt().toString() else "%.2f".format(current))
    }
    val value = text.trim().replace(',', '.').toFloatOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ReTextButton(stringResource(R.string.common_confirm), enabled = value != null, primary = true, onClick = {
                value?.let { onConfirm(it.coerceIn(min, max)) }
                onDismiss()
            })
        },
        dismissButton = { ReTextButton(stringResource(R.string.common_cancel), onClick = onDismiss, color = morandi.subText) },
        title = { Text(title, color = morandi.text, fontSize = 15.sp) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                suffix = if (unit.isNotEmpty()) ({ Text(unit) }) else null,
                supportingText = { Text("${fmt(min)} – ${fmt(max)}$unit") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = morandi.text, unfocusedTextColor = morandi.text,
                    focusedBorderColor = morandi.accent, unfocusedBorderColor = morandi.border,
                ),
            )
        },
        containerColor = morandi.panelHi,
    )
}

private fun fmt(v: Float): String = if (v == v.roundToInt().toFloat()) v.roundToInt().toString() else "%.2f".format(v)
