/*
 * Builds the canvas tab of the painting panel: a specs card with document size, color mode, stroke
 * and layer totals, creation date and drawing time, and two rows of action tiles for project and
 * transform work. Each tile calls an extension function on PaintViewModel, and most also call
 * onClose so the panel shuts around the action. Local state holds whether the save-as dialog is
 * open and the name being typed. The image picker decodes the chosen URI and, once the import
 * callback fires, switches to the transform tool. CanvasActionTile draws every tile and highlights
 * it when active.
 */
package com.ralvalor.paint.ui.painting.canvas

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralvalor.paint.R
import com.ralvalor.paint.core.ImageImportHelper
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.applyTool
import com.ralvalor.paint.core.enterCanvasAdjustMode
import com.ralvalor.paint.core.editTargetLayers
import com.ralvalor.paint.core.flipCanvasHorizontalFull
import com.ralvalor.paint.core.flipCanvasVerticalFull
import com.ralvalor.paint.core.importImageToNewLayer
import com.ralvalor.paint.core.saveProject
import com.ralvalor.paint.core.stampVisibleLayers
import com.ralvalor.paint.core.toggleViewFlipHorizontal
import com.ralvalor.paint.core.toggleViewFlipVertical
import com.ralvalor.paint.model.CanvasAdjustMode
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.ui.components.liquidHighlight
import com.ralvalor.paint.ui.components.pressScale
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.theme.morandi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads its figures straight from vm on each recomposition. onOpenFilters may be null, in which
 * case the filters tile only closes the panel.
 */
@Composable
fun CanvasTabPage(
    vm: PaintViewModel,
    onClose: () -> Unit,
    onOpenFilters: ((List<Int>) -> Unit)? = null
) {
    // showDialog gates the save-as dialog. docName is seeded from vm.docName only on first
    // composition, because remember has no key, and the save-as tile overwrites it before opening
    // the dialog.
    var showDialog by remember { mutableStateOf(false) }
    var docName by remember { mutableStateOf(vm.docName) }
    val context = LocalContext.current

    // A null uri means the picker was cancelled: nothing happens and the panel stays open. On a
    // real pick the panel closes before decoding, so a failure toast appears over the canvas, not
    // the panel.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            onClose() // 关闭面板

            // decodeUriSafely returns null when the image cannot be loaded; that is the only case
            // that shows the failure toast.
            val bitmap = ImageImportHelper.decodeUriSafely(context, it)
            if (bitmap != null) {
                // The flag is set before applyTool in the completion callback, so it is already
                // true when the TRANSFORM tool is applied to the imported layer.
                vm.importImageToNewLayer(bitmap) {
                    // 导入完成后回调：激活自由变换
                    vm.importTransformPending = true
                    vm.applyTool(Tool.TRANSFORM.id)
                }
            } else {
                Toast.makeText(
                    context, 
                    context.getString(R.string.canvas_toast_image_load_failed), 
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    // The dialog exists only while showDialog is true. Dismissing it by back or an outside tap
    // just hides it and keeps whatever name was typed.
    if (showDialog) {
        Dialog(onDismissRequest = { showDialog = false }) {
            Box(
                modifier = Modifier
                    .width(320.dp)
                    .shadow(
                        elevation = 20.dp,
                        shape = RoundedCornerShape(16.dp),
                        spotColor = Color.Black.copy(alpha = 0.4f)
                    )
                    .clip(RoundedCornerShape(16.dp))
                    .background(morandi.panel)
                    .padding(20.dp)
            ) {
                Column {
                    Text(
                        stringResource(R.string.canvas_dialog_save_as_title),
                        color = morandi.text,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(14.dp))
                    // Every keystroke goes straight into docName, so the Save button reads the
                    // latest text without any extra sync.
                    OutlinedTextField(
                        value = docName,
                        onValueChange = { docName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = null,
                        placeholder = { Text(stringResource(R.string.canvas_dialog_save_as_placeholder)) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = morandi.text,
                            unfocusedTextColor = morandi.text,
                            focusedBorderColor = morandi.accent,
                            unfocusedBorderColor = morandi.border,
                            focusedContainerColor = morandi.panelHi,
                            unfocusedContainerColor = morandi.panelHi,
                            cursorColor = morandi.accent
                        )
                    )
                    Spacer(Modifier.height(18.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Cancel only hides the dialog; unlike Save it leaves the panel open.
                        ReTextButton(text = stringResource(R.string.common_cancel), onClick = { showDialog = false }, color = morandi.subText)
                        Spacer(Modifier.width(8.dp))
                        // The name is trimmed, then both the dialog and the panel close whatever
                        // the input. Example: "  sketch  " is saved as "sketch", while "   " trims
                        // to blank and nothing is saved and no toast appears.
                        ReTextButton(
                            text = stringResource(R.string.common_save),
                            onClick = {
                                val tempName = docName.trim()
                                showDialog = false
                                onClose() // 关闭面板
                                if (tempName.isNotBlank()) {
                                    // The toast uses the captured tempName, not vm.docName, and is
                                    // shown only when saveProject invokes its completion callback.
                                    vm.saveProject(tempName) {
                                        Toast.makeText(
                                            context, 
                                            context.getString(R.string.canvas_toast_saved_as, tempName), 
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            },
                            color = morandi.accent,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }

    // The page scrolls vertically so every group stays reachable when the panel is shorter than
    // its content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // ---- 作品信息 ----
        val dateFormat = remember { SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()) }
        // The timestamp is read into a local so it can key the remember below. The date string is
        // then reformatted only when the creation time changes, using the remembered formatter
        // with the default locale.
        val canvasCreatedTime = vm.canvasCreatedTime
        val dateStr = remember(canvasCreatedTime) { dateFormat.format(Date(vm.canvasCreatedTime)) }

        // Splits elapsedSeconds with integer division and remainders. Example: 3725 gives elH 1,
        // elM 2, elS 5.
        val elH = vm.elapsedSeconds / 3600
        val elM = (vm.elapsedSeconds % 3600) / 60
        val elS = vm.elapsedSeconds % 60
        // Picks the largest non-zero unit, and the trailing unit is zero-padded to two digits.
        // 3725 uses the hours format with 1 and "02" and drops the seconds; 125 uses the minutes
        // format with 2 and "05"; 42 uses the seconds format with 42.
        val elapsedStr = when {
            elH > 0 -> context.getString(R.string.duration_hours_mins, elH, elM.toString().padStart(2, '0'))
            elM > 0 -> context.getString(R.string.duration_mins_secs, elM, elS.toString().padStart(2, '0'))
            else -> context.getString(R.string.duration_secs, elS)
        }

        // Specs card: a translucent rounded panel holding the header row and two rows of
        // label/value pairs.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(morandi.panelHi.copy(alpha = 0.5f))
                .padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
            // Header row: icon and title on the left, creation date pushed to the right by
            // SpaceBetween.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(painter = painterResource(R.drawable.ic_canvas_tab), contentDescription = null, modifier = Modifier.size(15.dp), tint = morandi.accent)
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.canvas_group_specs), color = morandi.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Text(dateStr, color = morandi.subText, fontSize = 11.sp)
            }

            // -------------------------------------------------------------------
            // 基础规格信息
            // -------------------------------------------------------------------
            Spacer(Modifier.height(10.dp))
            // Weights of 1.1 and 0.9 give the left column a little more width for the longer size
            // string. The second row repeats these weights so its columns line up with this one.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1.1f)) {
                    Text(stringResource(R.string.canvas_info_canvas_size), color = morandi.subText, fontSize = 11.sp)
                    Spacer(Modifier.height(2.dp))
                    // Width, height and DPI are shown as raw numbers from vm, with no unit
                    // conversion.
                    Text("${vm.docWidth} × ${vm.docHeight} (${vm.docDpi} PPI)", color = morandi.text, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                Column(modifier = Modifier.weight(0.9f)) {
                    Text(stringResource(R.string.canvas_info_color_mode), color = morandi.subText, fontSize = 11.sp)
                    Spacer(Modifier.height(2.dp))
                    Text(vm.colorMode, color = morandi.text, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1.1f)) {
                    Text(stringResource(R.string.canvas_info_total_drawn), color = morandi.subText, fontSize = 11.sp)
                    Spacer(Modifier.height(2.dp))
                    // Stroke total and layer count are passed as format arguments to one string
                    // resource, which decides their order and wording.
                    Text(stringResource(R.string.canvas_info_strokes_layers, vm.totalStrokes, vm.layerCount), color = morandi.text, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                Column(modifier = Modifier.weight(0.9f)) {
                    Text(stringResource(R.string.canvas_info_drawing_time), color = morandi.subText, fontSize = 11.sp)
                    Spacer(Modifier.height(2.dp))
                    Text(elapsedStr, color = morandi.text, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
            }
        }

        // 项目管理组
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                stringResource(R.string.canvas_group_project),
                color = morandi.subText,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)
            )
            // Four tiles with equal weight split the row width evenly, 5dp apart.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // Save uses vm.docName as it is at tap time and closes the panel first. The toast,
                // shown on completion, reads vm.docName again when the callback runs.
                CanvasActionTile(R.drawable.ic_save, stringResource(R.string.common_save), { onClose(); vm.saveProject(vm.docName) { Toast.makeText(context, context.getString(R.string.canvas_toast_project_saved, vm.docName), Toast.LENGTH_SHORT).show() } }, Modifier.weight(1f))
                // Prefills the dialog with a copy name, e.g. "Sketch" becomes "Sketch_copy". The
                // panel stays open until Save in the dialog is pressed.
                CanvasActionTile(R.drawable.ic_save_as, stringResource(R.string.canvas_action_save_as), { docName = vm.docName + "_copy"; showDialog = true }, Modifier.weight(1f))
                // Opens the system picker filtered to image MIME types; the result arrives in the
                // launcher callback above.
                CanvasActionTile(R.drawable.ic_image, stringResource(R.string.canvas_action_import_image), { launcher.launch("image/*") }, Modifier.weight(1f))
                // Shows the success toast straight after stampVisibleLayers returns, without
                // checking any result, then closes the panel.
                CanvasActionTile(R.drawable.ic_stamp, stringResource(R.string.canvas_action_stamp), { vm.stampVisibleLayers(); Toast.makeText(context, context.getString(R.string.canvas_toast_stamp_success), Toast.LENGTH_SHORT).show(); onClose() }, Modifier.weight(1f))
            }
        }

        // 图像编辑组
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                stringResource(R.string.canvas_group_transform),
                color = morandi.subText,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)
            )
            // Transform row; the flip tiles are the only tiles here that pass an active state or a
            // long-press action.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // Closes the panel before entering crop/expand adjust mode.
                CanvasActionTile(R.drawable.ic_canvas_resize, stringResource(R.string.canvas_action_resize), { onClose(); vm.enterCanvasAdjustMode(CanvasAdjustMode.CROP_EXPAND) }, Modifier.weight(1f))
                // A tap toggles the horizontal view flip, and the tile stays highlighted while
                // vm.viewFlipX is true. A long press runs flipCanvasHorizontalFull instead; both
                // paths close the panel.
                CanvasActionTile(R.drawable.ic_flip_horizontal, stringResource(R.string.canvas_action_flip_h), { vm.toggleViewFlipHorizontal(); onClose() }, Modifier.weight(1f), vm.viewFlipX, onLongClick = { vm.flipCanvasHorizontalFull(); onClose() })
                // Same split as the horizontal tile: a tap toggles the vertical view flip,
                // highlighted by vm.viewFlipY, and a long press runs the full vertical canvas
                // flip.
                CanvasActionTile(R.drawable.ic_flip_vertical, stringResource(R.string.canvas_action_flip_v), { vm.toggleViewFlipVertical(); onClose() }, Modifier.weight(1f), vm.viewFlipY, onLongClick = { vm.flipCanvasVerticalFull(); onClose() })
                // Closes the panel, then hands the list from editTargetLayers to onOpenFilters.
                // The safe call means a null callback just closes the panel.
                CanvasActionTile(R.drawable.ic_image_adjust, stringResource(R.string.canvas_action_filters), { onClose(); onOpenFilters?.invoke(vm.editTargetLayers()) }, Modifier.weight(1f))
            }
        }
    }
}

/**
 * One tile: an icon over a single-line label, with press and highlight effects and an optional
 * long-press action.
 */
@Composable
private fun CanvasActionTile(
    icon: Int,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    onLongClick: (() -> Unit)? = null
) {
    // The same interactionSource feeds pressScale, liquidHighlight and the click modifier, so a
    // press drives both effects. The click modifiers pass indication = null so no default
    // indication is drawn alongside them.
    val interactionSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(10.dp)
    // active switches the icon, the label and the background tint to the accent color.
    val iconTint = if (active) morandi.accent else morandi.icon
    val labelColor = if (active) morandi.accent else morandi.text
    // Order matters: pressScale comes before clip so the whole tile shrinks to 0.94 when pressed.
    // clip comes before the highlight and background so both are cut to the 10dp rounded shape.
    // combinedClickable is used only when a long-press handler is given; otherwise plain clickable
    // is used.
    Column(
        modifier = modifier
            .pressScale(interactionSource, pressedScale = 0.94f)
            .clip(shape)
            .liquidHighlight(interactionSource, highlightColor = Color.White, cornerRadius = 24.dp)
            .background(if (active) morandi.accent.copy(alpha = 0.16f) else morandi.panelHi.copy(alpha = 0.55f))
            .then(
                if (onLongClick != null)
                    Modifier.combinedClickable(indication = null, interactionSource = interactionSource, onClick = onClick, onLongClick = onLongClick)
                else
                    Modifier.clickable(indication = null, interactionSource = interactionSource, onClick = onClick)
            )
            .padding(horizontal = 2.dp, vertical = 7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The label doubles as the icon's content description, so the tile is announced by its
        // visible text.
        Icon(painter = painterResource(icon), contentDescription = label, modifier = Modifier.size(18.dp), tint = iconTint)
        Spacer(Modifier.height(3.dp))
        // maxLines = 1 keeps every tile in a row the same height even when a translated label is
        // long.
        Text(text = label, color = labelColor, fontSize = 10.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
