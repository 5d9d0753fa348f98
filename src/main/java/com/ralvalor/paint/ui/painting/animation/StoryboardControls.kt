/*
 * Provides two composables for subtitle (SRT) storyboards. The first is a chip that asks for
 * confirmation in a dialog, opens the system document picker and hands the chosen Uri to
 * vm.animationImportSrt. The second is a reference bar that shows the cue for the current playback
 * frame and opens a list dialog whose rows seek playback to that cue's frame. Both read their
 * state from vm.anim.storyboard, and the reference bar renders nothing until cues exist.
 */
package com.ralvalor.paint.ui.painting.animation

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.animationImportSrt
import com.ralvalor.paint.core.animationPause
import com.ralvalor.paint.core.animationSeek
import com.ralvalor.paint.model.SrtStoryboard
import com.ralvalor.paint.ui.components.ReChip
import com.ralvalor.paint.ui.theme.morandi

/** "导入字幕"按钮，点击弹出确认对话框，然后调用系统文件选择器 */
@Composable
fun StoryboardImportButton(vm: PaintViewModel) {
    // Dialog visibility is local composition state, so it is lost if the chip leaves composition.
    var showDialog by remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { vm.animationImportSrt(it ?: return@rememberLauncherForActivityResult) },
    )

    // While storyboard.importing is true, the chip shows the importing text instead of the import
    // title.
    val label = stringResource(
        if (vm.anim.storyboard.importing) R.string.anim_importing else R.string.srt_import_title,
    )
    // Taps are ignored while either an SRT import or a media import is running, so a second dialog
    // and picker cannot start on top of it.
    ReChip(
        text = label,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        onClick = { if (!vm.anim.storyboard.importing && !vm.isImportingMedia) showDialog = true },
    )

    if (showDialog) {
        // The confirm button hides the dialog before launching the picker.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text(stringResource(R.string.srt_import_title)) },
            text = { Text(stringResource(R.string.srt_import_format_text), fontSize = 13.sp) },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    launcher.launch(arrayOf("*/*"))
                }) { Text(stringResource(R.string.srt_import_choose)) }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/** 字幕参考条：显示当前帧对应的台词，点击打开滚动字幕列表 */
@Composable
fun StoryboardReferenceBar(vm: PaintViewModel) {
    val state = vm.anim.storyboard
    val cues = state.cues
    if (cues.isEmpty()) return

    var showList by remember { mutableStateOf(false) }
    val frames = state.frames
    // In single-frame mode, cue i is paired with frame i. A count mismatch, such as 5 cues but 4
    // frames, makes that pairing unreliable, so the gap text changes and list rows are disabled.
    val mappingMissing = state.singleFrameMode && frames.size != cues.size

    // The same index selects both the frame and the cue, and a negative result counts as no active
    // frame.
    val activeIdx = SrtStoryboard.findActiveFrameIndex(frames, vm.anim.currentTime)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(morandi.panel)
            .clickable { showList = true }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // The count is shown 1-based: activeIdx 0 with 12 cues passes 1 and 12 to the string.
            Text(
                text = if (activeIdx >= 0) stringResource(R.string.srt_reference_count, activeIdx + 1, cues.size)
                else stringResource(if (mappingMissing) R.string.srt_mapping_changed else R.string.srt_reference_gap),
                color = morandi.subText,
                fontSize = 11.sp,
            )
            if (state.singleFrameMode) {
                Text(stringResource(R.string.srt_single_frame_hint), color = morandi.subText, fontSize = 11.sp)
            }
            // getOrNull returns null for a negative or out-of-range index, so the bar falls back
            // to the prompt to open the list.
            Text(
                text = cues.getOrNull(activeIdx)?.text ?: stringResource(R.string.srt_open_list),
                color = morandi.text,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }

    if (showList) {
        AlertDialog(
            onDismissRequest = { showList = false },
            title = {
                Text(
                    if (state.singleFrameMode) stringResource(R.string.srt_single_frame_title)
                    else stringResource(R.string.srt_list_title, state.fps),
                )
            },
            text = {
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                    // Each row pairs the cue at index i with the frame at the same index, if one
                    // exists.
                    itemsIndexed(cues) { index, cue ->
                        val frame = frames.getOrNull(index)
                        // A row is tappable only when the mapping is intact and a frame exists at
                        // that index.
                        val clickable = !mappingMissing && frame != null
                        // tap a line to hop to its frame and close the list
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = clickable) {
                                    frame?.let {
                                        vm.animationPause()
                                        // Seeks to the frame's start before the timeline is
                                        // scrolled.
                                        vm.animationSeek(it.start)
                                        // Places the frame's left edge at the scroll offset: start
                                        // 30 with frameWidthPx 20 gives scrollPx 600.
                                        vm.anim.scrollPx = it.start * vm.anim.frameWidthPx
                                        vm.anim.toolbarExpanded = false
                                        showList = false
                                    }
                                }
                                .padding(vertical = 8.dp),
                        ) {
                            // The row heading combines the 1-based cue number with its start and
                            // end times, formatted from milliseconds by SrtStoryboard.timestamp.
                            Text(
                                "${index + 1} · ${SrtStoryboard.timestamp(cue.startMs)} → ${SrtStoryboard.timestamp(cue.endMs)}",
                                color = morandi.subText,
                                fontSize = 11.sp,
                            )
                            Text(cue.text, color = morandi.text, fontSize = 14.sp)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showList = false }) { Text(stringResource(R.string.done)) }
            },
        )
    }
}
