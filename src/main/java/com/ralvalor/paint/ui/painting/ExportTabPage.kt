/*
 * Defines the Export tab's format lists and the composable that turns a tap on a row into a
 * written file. The rows come from EXPORT_FORMATS split by isLayered, plus
 * ANIMATION_EXPORT_FORMATS when the view model's animation is enabled. A tap stores the row's
 * format in a local writing state, which disables every row and dims the tapped one, then calls
 * exportPicture or shareAnimation. Each path ends in a callback that clears writing before it
 * shows a toast or closes the panel and shares the file.
 */
package com.ralvalor.paint.ui.painting

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.AnimationExportOptions
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.exportMimeType
import com.ralvalor.paint.core.exportPicture
import com.ralvalor.paint.core.shareAnimation
import com.ralvalor.paint.core.shareExportFile
import com.ralvalor.paint.ui.theme.morandi
import java.io.File

/** The formats the Export tab offers: the single images, then the layered project file. */
val EXPORT_FORMATS: List<ExportFormatItem> = listOf(
    ExportFormatItem("PNG", R.string.export_png_name, R.string.export_png_desc, R.string.export_tag_lossless, false),
    ExportFormatItem("JPG", R.string.export_jpg_name, R.string.export_jpg_desc, R.string.export_tag_compressed, false),
    ExportFormatItem("REVP", R.string.export_revp_name, R.string.export_revp_desc, R.string.export_tag_layered, true),
)

/** The animation's formats (exportAnimation's "gif", "mp4" and "zip", a PNG sequence), offered while animation is on. */
val ANIMATION_EXPORT_FORMATS: List<ExportFormatItem> = listOf(
    ExportFormatItem("GIF", R.string.export_gif_name, R.string.export_gif_desc, R.string.export_tag_compressed, false),
    ExportFormatItem("MP4", R.string.export_mp4_name, R.string.export_mp4_desc, R.string.export_tag_compressed, false),
    ExportFormatItem("ZIP", R.string.export_zip_name, R.string.export_zip_desc, R.string.export_tag_lossless, false),
)

/**
 * The settings panel's Export tab: a row a format, grouped by single image and with layers (and the
 * animation's formats while animation is on). A tap writes the picture (or the animation) in that format and hands the file to the share sheet, closing the panel; a
 * failed write shows a toast. Rows don't take taps while a file is being written.
 */
@Composable
fun ExportTabPage(vm: PaintViewModel, onClose: () -> Unit) {
    // The composition's context is kept so the callbacks, which run after the tap, can show toasts
    // and read strings; the share call itself uses vm.appContext.
    val context = LocalContext.current
    // The format string of the file being written, or null when idle. It is the lock for all rows
    // and the marker for the dimmed one; the six format strings differ, so at most one row dims.
    var writing by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Pairs of group title and formats, built on each composition of the column: PNG and JPG
        // in the flat group, REVP in the layered group, and the animation group appended only
        // while vm.anim.enabled is true.
        val groups = listOf(R.string.export_group_flat to EXPORT_FORMATS.filter { !it.isLayered },
            R.string.export_group_layered to EXPORT_FORMATS.filter { it.isLayered }) +
            (if (vm.anim.enabled) listOf(R.string.export_group_animation to ANIMATION_EXPORT_FORMATS) else emptyList())
        // Each group draws its title and then its rows.
        groups.forEach { (title, items) ->
            Text(stringResource(title), color = morandi.subText, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp))
            // Clip comes before the background so the fill is rounded, and clickable comes before
            // padding so the padded area takes taps too.
            items.forEach { item ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(morandi.panelHi.copy(alpha = 0.55f))
                        .alpha(if (writing == item.format) 0.5f else 1f)
                        .clickable(enabled = writing == null) {
                            // Set before the write starts, so every row is disabled until a
                            // callback clears it and a second tap cannot start a parallel export.
                            writing = item.format
                            // Shared by both paths; it always clears writing first, so the rows
                            // are enabled again whether the write failed or not.
                            val onDone: (File?) -> Unit = { file ->
                                writing = null
                                if (file == null) {
                                    // A null file means the write failed; the panel stays open.
                                    Toast.makeText(context, context.getString(R.string.export_failed), Toast.LENGTH_SHORT).show()
                                } else {
                                    // The panel closes before the share sheet is asked for.
                                    onClose()
                                    // The MIME type comes from the row's format string, and the
                                    // sheet's title is formatted with the written file's name.
                                    shareExportFile(vm.appContext, file, exportMimeType(item.format), context.getString(R.string.export_share_title, file.name))
                                }
                            }
                            // The animation is written over the timeline's frames, from the first to the last.
                            if (item in ANIMATION_EXPORT_FORMATS) {
                                // The end frame is the last index, e.g. a 12-frame timeline gives
                                // endFrame 11. Errors here arrive as text and are shown as the
                                // toast as given, instead of the generic export_failed string.
                                vm.shareAnimation(AnimationExportOptions(item.format, endFrame = vm.anim.length - 1),
                                    onSuccess = onDone, onError = { writing = null; Toast.makeText(context, it, Toast.LENGTH_SHORT).show() })
                            } else vm.exportPicture(item.format, onDone)
                        }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The layer-stack icon marks REVP, the image icon every other format.
                    Icon(painterResource(if (item.isLayered) R.drawable.ic_layerstack else R.drawable.ic_image), null,
                        Modifier.size(20.dp), tint = morandi.accent)
                    Spacer(Modifier.width(10.dp))
                    // The weight takes the width left over, which keeps the tag chip at the row's
                    // end.
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(item.nameRes), color = morandi.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(stringResource(item.descriptionRes), color = morandi.subText, fontSize = 11.sp)
                    }
                    // The tag chip: clip, tinted background, then padding, so the tint fills a
                    // rounded box around the text.
                    Text(stringResource(item.tagRes), color = morandi.accent, fontSize = 10.sp,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(morandi.accent.copy(alpha = 0.12f))
                            .padding(horizontal = 6.dp, vertical = 2.dp))
                }
            }
        }
    }
}
