/*
 * Renders a scrollable numeric colour editor in which hue, saturation and value are the only
 * inputs. RGB, hex and CMYK readouts are all derived from them on each recomposition, through
 * hsvModelToRgb under vm.colorModel. Every edit goes back to the caller as an HSV triple through
 * onHsvChange, so the caller owns the colour state and this page only converts between spaces.
 * Edits can come from any slider, a pasted hex string or the hex dialog. The only local state is
 * the flag that shows HexInputDialog.
 */
package com.ralvalor.paint.ui.painting.panels

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.roundToInt

/**
 * Expects hue in 0..360 and sat and valB in 0..1, matching how the sliders below scale them. The
 * same onInteractionStart and onInteractionEnd callbacks are handed to every slider.
 */
@Composable
fun SlidersNumericPage(
    vm: PaintViewModel,
    hue: Float, sat: Float, valB: Float,
    onHsvChange: (Float, Float, Float) -> Unit,
    onInteractionStart: () -> Unit,
    onInteractionEnd: () -> Unit
) {
    val context = LocalContext.current
    val scroll = rememberScrollState()

    var showHexDialog by remember { mutableStateOf(false) }

    // color space conversion
    val intColor = remember(hue, sat, valB, vm.colorModel) {
        hsvModelToRgb(hue, sat, valB, vm.colorModel)
    }
    val r = android.graphics.Color.red(intColor)
    val g = android.graphics.Color.green(intColor)
    val b = android.graphics.Color.blue(intColor)

    // 预计算 Hex
    val r255 = r
    val g255 = g
    val b255 = b
    // The mask drops the alpha byte and %06X zero-pads, so 0xFF3366CC gives "3366CC" and
    // 0xFF0000FF gives "0000FF".
    val hex = remember(intColor) { String.format("%06X", 0xFFFFFF and intColor) }

    // CMYK 计算
    val rf = r255 / 255f
    val gf = g255 / 255f
    val bf = b255 / 255f
    // K is one minus the brightest channel. For r=255, g=128, b=0: k=0, cyan=0, mag≈0.498 and
    // yel=1.
    val k = 1f - maxOf(rf, gf, bf)
    // Near pure black, 1-k approaches zero, so C, M and Y are forced to 0 instead of dividing by
    // it.
    val cyan = if (k >= 0.999f) 0f else (1f - rf - k) / (1f - k)
    val mag  = if (k >= 0.999f) 0f else (1f - gf - k) / (1f - k)
    val yel  = if (k >= 0.999f) 0f else (1f - bf - k) / (1f - k)

    val setHsv: (Float, Float, Float) -> Unit = onHsvChange

    // RGB edits are converted back to HSV under the current colour model before being reported, so
    // HSV stays the single value that is passed up.
    val setRgb: (Int, Int, Int) -> Unit = { nr, ng, nb ->
        val c = android.graphics.Color.rgb(nr, ng, nb)
        val hsv = rgbToHsvModel(c, vm.colorModel)
        setHsv(hsv[0], hsv[1], hsv[2])
    }

    // Inverts the CMYK formula above, one channel at a time. For example, c=0.5 and k=0.2 give
    // 255·0.5·0.8 = 102. The clamp keeps the result in 0..255 even if a component falls outside
    // 0..1.
    val setCmyk: (Float, Float, Float, Float) -> Unit = { nc, nm, ny, nk ->
        val nr = (255f * (1f - nc) * (1f - nk)).roundToInt().coerceIn(0, 255)
        val ng = (255f * (1f - nm) * (1f - nk)).roundToInt().coerceIn(0, 255)
        val nb = (255f * (1f - ny) * (1f - nk)).roundToInt().coerceIn(0, 255)
        setRgb(nr, ng, nb)
    }

    // Height is capped at 340dp and the content scrolls, so the panel never grows past that cap.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 340.dp)
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Each slider reports the new value of its own component and passes the other components
        // at their current values.
        CompactHsvSlider("H", hue, 360f, rainbowHueColors,
            onInteractionStart, onInteractionEnd,
            { setHsv(it, sat, valB) }, suffix = "°")

        // S and V are shown in 0..100 and divided by 100 on the way back. Their gradients run from
        // the colour at 0 to the colour at 1, with the other two components held at their current
        // values.
        CompactHsvSlider("S", sat*100f, 100f,
            listOf(Color(hsvModelToRgb(hue, 0f, valB, vm.colorModel)), Color(hsvModelToRgb(hue, 1f, valB, vm.colorModel))),
            onInteractionStart, onInteractionEnd,
            { setHsv(hue, it/100f, valB) }, suffix = "%")

        CompactHsvSlider("V", valB*100f, 100f,
            listOf(Color(hsvModelToRgb(hue, sat, 0f, vm.colorModel)), Color(hsvModelToRgb(hue, sat, 1f, vm.colorModel))),
            onInteractionStart, onInteractionEnd,
            { setHsv(hue, sat, it/100f) }, suffix = "%")

        Spacer(Modifier.height(2.dp))

        // Slider values are floats and are rounded before being rebuilt into an Int colour.
        CompactHsvSlider("R", r255.toFloat(), 255f, listOf(Color.Black, Color.Red),
            onInteractionStart, onInteractionEnd,
            { setRgb(it.roundToInt(), g255, b255) })

        CompactHsvSlider("G", g255.toFloat(), 255f, listOf(Color.Black, Color.Green),
            onInteractionStart, onInteractionEnd,
            { setRgb(r255, it.roundToInt(), b255) })

        CompactHsvSlider("B", b255.toFloat(), 255f, listOf(Color.Black, Color.Blue),
            onInteractionStart, onInteractionEnd,
            { setRgb(r255, g255, it.roundToInt()) })

        // Hex & 剪贴板交互区
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(morandi.panelHi)
                    .clickable { showHexDialog = true }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(painterResource(R.drawable.ic_brush), stringResource(R.string.color_edit_hex), Modifier.size(12.dp), tint=morandi.accent)
                Text("# $hex", color=morandi.text, fontSize=12.sp, fontWeight=FontWeight.SemiBold)
            }

            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.clip(RoundedCornerShape(6.dp)).background(morandi.panelHi)
                    .clickable {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Only the first clip item is read, converted to text and trimmed. A
                        // missing clip or a blank string leads to the empty-clipboard toast.
                        val txt = clipboard.primaryClip?.getItemAt(0)?.text?.toString()?.trim()
                        if (!txt.isNullOrBlank()) {
                            // Drops one leading '#' and every non-alphanumeric character, keeps
                            // the first six characters and uppercases them. For example, "#ab-cd
                            // ef12" becomes "ABCDEF". Letters that are not hex digits survive this
                            // filter; parseColor rejects them and the catch below shows the
                            // parse-failed toast.
                            val clean = txt.removePrefix("#").filter { it.isLetterOrDigit() }.take(6).uppercase()
                            // Anything with fewer than six characters after cleaning, including
                            // three-digit shorthand, ends here with the no-valid toast.
                            if (clean.length == 6) {
                                val finalHex = "#$clean"
                                try {
                                    // The cleaned text is parsed as #RRGGBB and applied through
                                    // the same HSV path as the sliders.
                                    val c = android.graphics.Color.parseColor(finalHex)
                                    val hsv = rgbToHsvModel(c, vm.colorModel)
                                    setHsv(hsv[0], hsv[1], hsv[2])
                                    Toast.makeText(context, context.getString(R.string.color_slider_applied, finalHex), Toast.LENGTH_SHORT).show()
                                } catch (e: Exception) { Toast.makeText(context, context.getString(R.string.color_slider_parse_failed), Toast.LENGTH_SHORT).show() }
                            } else {
                                Toast.makeText(context, context.getString(R.string.color_hex_no_valid), Toast.LENGTH_SHORT).show()
                            }
                        } else { Toast.makeText(context, context.getString(R.string.color_hex_empty), Toast.LENGTH_SHORT).show() }
                    }.padding(horizontal = 8.dp, vertical = 4.dp)) { Text(stringResource(R.string.paste), color=morandi.subText, fontSize=11.sp) }

                Box(Modifier.clip(RoundedCornerShape(6.dp)).background(morandi.panelHi)
                    .clickable {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The clipboard receives the hex with its leading '#', while the toast's
                        // format argument is the bare six digits.
                        cm.setPrimaryClip(ClipData.newPlainText("hex", "#${hex}"))
                        Toast.makeText(context, context.getString(R.string.color_slider_copied, hex), Toast.LENGTH_SHORT).show()
                    }.padding(horizontal = 8.dp, vertical = 4.dp)) { Text(stringResource(R.string.copy), color=morandi.subText, fontSize=11.sp) }
            }
        }

        // C, M and Y each send the other current CMYK values together with K. After setCmyk, the
        // displayed values are recomputed from the rounded RGB, so they can shift slightly from
        // the exact slider position.
        CompactHsvSlider("C", cyan*100, 100f, listOf(Color.Black, Color.Cyan),
            onInteractionStart, onInteractionEnd,
            { setCmyk(it/100f, mag, yel, k) }, suffix="%")
        CompactHsvSlider("M", mag*100, 100f, listOf(Color.Black, Color.Magenta),
            onInteractionStart, onInteractionEnd,
            { setCmyk(cyan, it/100f, yel, k) }, suffix="%")
        CompactHsvSlider("Y", yel*100, 100f, listOf(Color.Black, Color.Yellow),
            onInteractionStart, onInteractionEnd,
            { setCmyk(cyan, mag, it/100f, k) }, suffix="%")
        // The K gradient runs from red to black, and dragging it keeps the current C, M and Y.
        CompactHsvSlider("K", k*100, 100f, listOf(Color.Red, Color.Black),
            onInteractionStart, onInteractionEnd,
            { setCmyk(cyan, mag, yel, it/100f) }, suffix="%")
    }

    // Hex 输入弹窗
    if (showHexDialog) {
        // The dialog opens with the current hex, '#' included. Its lambda parameter shadows the
        // outer hex and is passed straight to parseColor, with a toast when parsing fails. The
        // last callback clears the flag that closes the dialog.
        HexInputDialog(
            "#$hex",
            { hex ->
                try {
                    val c = android.graphics.Color.parseColor(hex)
                    val hsv = rgbToHsvModel(c, vm.colorModel)
                    setHsv(hsv[0], hsv[1], hsv[2])
                } catch (e: Exception) {
                    Toast.makeText(context, context.getString(R.string.color_slider_format_invalid), Toast.LENGTH_SHORT).show()
                }
            },
            { showHexDialog = false }
        )
    }
}
