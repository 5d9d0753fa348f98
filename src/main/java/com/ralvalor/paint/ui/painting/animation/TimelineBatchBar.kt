/*
 * Renders the batch-edit toolbar shown while several animation frames are selected, as one
 * horizontally scrolling row of buttons. Each composition reads the selection size and the
 * selected track index. Button clicks pass that index and vm to batch functions that set hold
 * length, adjust exposure, shift, convert to layers, duplicate, delete or change the selection.
 * The only local state is the scroll position. An animated badge shows how many frames are
 * selected.
 */
package com.ralvalor.paint.ui.painting.animation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.animationBatchAdjustExposure
import com.ralvalor.paint.core.animationBatchDeleteSelected
import com.ralvalor.paint.core.animationBatchDuplicateSelected
import com.ralvalor.paint.core.animationBatchShiftSelected
import com.ralvalor.paint.core.animationClearSelectedFrames
import com.ralvalor.paint.core.animationFramesToLayers
import com.ralvalor.paint.core.animationInvertSelectedFrames
import com.ralvalor.paint.core.animationSelectAllFrames
import com.ralvalor.paint.core.animationSetSelectedDuration
import com.ralvalor.paint.core.selectedTrackIndex
import com.ralvalor.paint.ui.theme.morandi

@Composable
internal fun TimelineBatchBar(vm: PaintViewModel, modifier: Modifier = Modifier) {
    // Read on every composition and used only by the count badge; no button is disabled when it is
    // zero, so actions still fire with whatever selection exists.
    val n = vm.anim.selectedFrames.size
    // Every click lambda below uses the index read in the latest composition, so all actions
    // target that same track.
    val trackIdx = selectedTrackIndex(vm)
    // Remembered so the scroll offset survives recompositions, for example when the selection
    // count changes.
    val scrollState = rememberScrollState()

    // Padding comes before horizontalScroll, so the 8dp inset stays fixed while the buttons scroll
    // inside it.
    Row(
        modifier.padding(horizontal = 8.dp).horizontalScroll(scrollState),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Turns multi-select mode off and also clears the selection. The plain clear button at the
        // end only clears, leaving the mode on.
        GlyphTextButton(
            stringResource(R.string.anim_batch_exit),
            { vm.anim.isMultiSelectMode = false; animationClearSelectedFrames(vm) },
            drawGlyph = { drawGlyphClose(this) })

        Spacer(Modifier.width(8.dp))

        Box(
            Modifier
                .height(26.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(morandi.accent.copy(alpha = 0.20f))
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Keyed on n, so each change in count animates. The new text enters from half its
            // height below and the old text leaves half its height upward (a 22px label moves
            // 11px), whether the count goes up or down.
            AnimatedContent(
                targetState = n,
                transitionSpec = {
                    (slideInVertically { it / 2 } + fadeIn())
                        .togetherWith(slideOutVertically { -it / 2 } + fadeOut())
                },
                label = "batchCountAnim",
            ) { count ->
                Text(
                    stringResource(R.string.anim_batch_count, count),
                    color = morandi.accent,
                    fontSize = 11.sp,
                    lineHeight = 11.sp,
                    maxLines = 1,
                )
            }
        }

        Spacer(Modifier.width(10.dp))

        // These three set an absolute hold length of 1, 2 or 3 for the selection, unlike the ±1
        // buttons, which change it relative to its current value.
        GlyphTextButton(stringResource(R.string.anim_batch_hold_1), { animationSetSelectedDuration(vm, trackIdx, 1) })
        Spacer(Modifier.width(4.dp))
        GlyphTextButton(stringResource(R.string.anim_batch_hold_2), { animationSetSelectedDuration(vm, trackIdx, 2) })
        Spacer(Modifier.width(4.dp))
        GlyphTextButton(stringResource(R.string.anim_batch_hold_3), { animationSetSelectedDuration(vm, trackIdx, 3) })

        Spacer(Modifier.width(6.dp))

        // Relative exposure change; +1 and -1 pass the same function with opposite signs.
        GlyphTextButton(
            stringResource(R.string.anim_batch_plus_1),
            { animationBatchAdjustExposure(vm, trackIdx, +1) },
            drawGlyph = { drawGlyphPlus(this) })
        Spacer(Modifier.width(4.dp))
        GlyphTextButton(
            stringResource(R.string.anim_batch_minus_1),
            { animationBatchAdjustExposure(vm, trackIdx, -1) },
            drawGlyph = { drawGlyphMinus(this) })

        Spacer(Modifier.width(10.dp))

        // Shift is by one step in either direction, with the sign choosing left or right.
        GlyphTextButton(
            stringResource(R.string.anim_batch_shift_left),
            { animationBatchShiftSelected(vm, trackIdx, -1) },
            drawGlyph = { drawGlyphShiftLeft(this) })
        Spacer(Modifier.width(4.dp))
        GlyphTextButton(
            stringResource(R.string.anim_batch_shift_right),
            { animationBatchShiftSelected(vm, trackIdx, +1) },
            drawGlyph = { drawGlyphShiftRight(this) })

        Spacer(Modifier.width(10.dp))

        // A positive total is taken to mean a frames-to-layers job is in progress.
        val f2lRunning = vm.anim.framesToLayersTotal > 0
        if (f2lRunning) {
            // The click handler is empty, so no second job can start from here while one is
            // running.
            GlyphTextButton(stringResource(R.string.f2l_running), {})
        } else {
            // toList copies the selection at click time, so selection changes made later do not
            // alter the frames handed to the job.
            GlyphTextButton(stringResource(R.string.f2l_menu),
                { animationFramesToLayers(vm, trackIdx, vm.anim.selectedFrames.toList()) })
        }

        Spacer(Modifier.width(4.dp))

        GlyphTextButton(
            stringResource(R.string.anim_duplicate_frame),
            { animationBatchDuplicateSelected(vm, trackIdx) },
            drawGlyph = { drawGlyphDuplicate(this) })

        Spacer(Modifier.width(4.dp))

        GlyphTextButton(
            stringResource(R.string.anim_delete_frame),
            { animationBatchDeleteSelected(vm, trackIdx) },
            drawGlyph = { drawGlyphTrash(this) })

        Spacer(Modifier.width(12.dp))

        // Select all and invert need the track index, but clear does not, matching how clear is
        // called on exit.
        GlyphTextButton(stringResource(R.string.anim_batch_select_all), { animationSelectAllFrames(vm, trackIdx) })
        Spacer(Modifier.width(4.dp))
        GlyphTextButton(stringResource(R.string.anim_batch_invert_selection), { animationInvertSelectedFrames(vm, trackIdx) })
        Spacer(Modifier.width(4.dp))
        GlyphTextButton(stringResource(R.string.anim_batch_clear_selection), { animationClearSelectedFrames(vm) })
    }
}
