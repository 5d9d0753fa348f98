/*
 * Draws a one-row animation timeline toolbar whose look comes from the view model's `anim` state
 * and whose actions call the `animation*` functions on the view model. The frame, playback,
 * onion-skin and keyframe actions sit in a horizontally scrollable row that takes the spare width.
 * The frame status text and settings button are outside that row and stay visible. The
 * previous-frame and onion-skin buttons read raw pointer gestures so they can tell a short tap
 * from a press and hold. Every state change goes through `vm`, and the row is redrawn from the new
 * `anim` values.
 */
package com.ralvalor.paint.ui.painting.animation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.animationAddKeyframe
import com.ralvalor.paint.core.animationApplyOnionSkin
import com.ralvalor.paint.core.animationEndFlipPeek
import com.ralvalor.paint.core.animationEndTemporaryOnionSkin
import com.ralvalor.paint.core.animationRemoveKeyframe
import com.ralvalor.paint.core.animationSeek
import com.ralvalor.paint.core.animationSetPreviousFrameReference
import com.ralvalor.paint.core.animationStartFlipPeek
import com.ralvalor.paint.core.animationStartTemporaryOnionSkin
import com.ralvalor.paint.core.animationToggleFrameSelection
import com.ralvalor.paint.core.animationToggleLoop
import com.ralvalor.paint.core.animationTogglePlay
import com.ralvalor.paint.core.animationToggleShiftTrace
import com.ralvalor.paint.ui.theme.morandi

@Composable
fun TimelineControls(
    vm: PaintViewModel,
    modifier: Modifier = Modifier,
    // The settings gear toggles the expanded toolbar unless the caller supplies its own action.
    onToggleSettings: () -> Unit = { vm.anim.toolbarExpanded = !vm.anim.toolbarExpanded },
) {
    // Narrow or portrait screens use the compact status text so the single-line
    // timeline controls don't cramp (the framerate + frame counters).
    val cfg = LocalConfiguration.current
    // A screen is compact when it is under 600 dp wide or is taller than it is wide: 400×800 and
    // 700×900 are compact, 1024×768 is not.
    val compact = cfg.screenWidthDp < 600 || cfg.screenWidthDp < cfg.screenHeightDp
    // The play state is read once here, so the play button's glyph and its description always
    // agree within one composition.
    val playing = vm.anim.isPlaying
    Row(modifier.padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Scrollable region: keyframe, playback and onion-skin actions.
        Row(
            Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In manual-keyframe mode the blank-keyframe button leads the row; otherwise the same
            // `duplicate = false` action appears further along. Either way, exactly one add-blank
            // button is shown.
            if (vm.anim.manualKeyframes) {
                GlyphTextButton(stringResource(R.string.anim_new_blank_keyframe), { vm.animationAddKeyframe(duplicate = false) }) { drawGlyphPlus(this) }
                // The button sets the negation of the current flag, so it works as a toggle, and
                // `active` shows the flag's present value.
                GlyphTextButton(stringResource(R.string.anim_previous_frame_reference), { vm.animationSetPreviousFrameReference(!vm.anim.previousFrameReference) }, active = vm.anim.previousFrameReference) { drawGlyphOnionSkin(this) }
            }
            // Tap steps back one frame; press and hold peeks at the previous frame until release.
            val prevBg by animateColorAsState(
                if (vm.anim.isFlipPeeking) morandi.accent.copy(alpha = 0.28f) else morandi.panelHi.copy(alpha = 0.7f),
                spring(stiffness = 500f),
                label = "prevBtnBg"
            )
            Box(
                Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(prevBg)
                    .pointerInput(vm) {
                        awaitEachGesture {
                            awaitFirstDown(requireUnconsumed = false)
                            // `up` is non-null only when the pointer lifts within 110 ms. Any
                            // other result is treated as a hold.
                            val up = withTimeoutOrNull(110L) { waitForUpOrCancellation() }
                            if (up != null) {
                                // `coerceAtLeast(0)` keeps a tap on frame 0 at frame 0 instead of
                                // seeking to -1.
                                vm.animationSeek((vm.anim.currentTime - 1).coerceAtLeast(0))
                            } else {
                                // The start and end peek calls wrap the rest of the hold. The end
                                // call runs as soon as `waitForUpOrCancellation` returns, whether
                                // the pointer lifted or the gesture was cancelled.
                                vm.animationStartFlipPeek()
                                waitForUpOrCancellation()
                                vm.animationEndFlipPeek()
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Canvas(Modifier.size(16.dp)) { drawGlyphPrev(this) }
            }
            GlyphButton({ vm.animationTogglePlay() }, description = stringResource(if (playing) R.string.anim_pause else R.string.anim_play)) {
                if (playing) drawGlyphPause(this) else drawGlyphPlay(this)
            }
            // Only the previous-frame button clamps its target here. This button passes
            // `currentTime + 1` to `animationSeek` unchanged.
            GlyphButton({ vm.animationSeek(vm.anim.currentTime + 1) }, description = stringResource(R.string.anim_next_frame)) { drawGlyphNext(this) }
            // The loop icon, its description and its tint all switch together on `loopPlayback`.
            IconButtonBox({ vm.animationToggleLoop() }) {
                Icon(
                    painterResource(if (vm.anim.loopPlayback) R.drawable.ic_repeat_loop else R.drawable.ic_repeat_none),
                    contentDescription = stringResource(if (vm.anim.loopPlayback) R.string.anim_loop else R.string.anim_single_play),
                    modifier = Modifier.size(16.dp),
                    tint = if (vm.anim.loopPlayback) morandi.accent else morandi.subText
                )
            }
            // This is a thin vertical divider between the playback group and the onion-skin group.
            Box(
                Modifier
                    .padding(horizontal = 2.dp)
                    .width(1.dp)
                    .height(18.dp)
                    .background(morandi.border.copy(alpha = 0.5f))
            )
            // Tap toggles onion skin; press and hold shows it only while held.
            val onionBg by animateColorAsState(
                if (!vm.anim.onionSkin && !vm.anim.isTemporaryOnionSkin) morandi.panelHi.copy(alpha = 0.7f)
                else morandi.accent.copy(alpha = 0.28f),
                spring(stiffness = 500f),
                label = "onionBtnBg"
            )
            Box(
                Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(onionBg)
                    .pointerInput(vm) {
                        awaitEachGesture {
                            awaitFirstDown(requireUnconsumed = false)
                            // The hold threshold is 160 ms, longer than the previous-frame
                            // button's 110 ms, so a slightly slower press still counts as a tap
                            // here.
                            val up = withTimeoutOrNull(160L) { waitForUpOrCancellation() }
                            if (up != null) {
                                // A tap flips the persistent `onionSkin` flag before
                                // `animationApplyOnionSkin` acts on it, so that call sees the new
                                // value.
                                vm.anim.onionSkin = !vm.anim.onionSkin
                                vm.animationApplyOnionSkin()
                            } else {
                                // A hold shows onion skin only between the start and end calls and
                                // leaves the persistent `onionSkin` flag as it was.
                                vm.animationStartTemporaryOnionSkin()
                                waitForUpOrCancellation()
                                vm.animationEndTemporaryOnionSkin()
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Canvas(Modifier.size(16.dp)) { drawGlyphOnionSkin(this) }
            }
            // The shift-trace button is drawn as active from `shiftTraceActive`.
            GlyphButton({ vm.animationToggleShiftTrace() }, active = vm.anim.shiftTraceActive) { drawGlyphShiftTrace(this) }
            Box(
                Modifier
                    .padding(horizontal = 2.dp)
                    .width(1.dp)
                    .height(18.dp)
                    .background(morandi.border.copy(alpha = 0.5f))
            )
            // Tightly packed keyframe/edit actions — rectangular with text labels.
            if (!vm.anim.manualKeyframes) {
                // This add button appears only outside manual-keyframe mode, the opposite
                // condition from the one at the top of the row.
                GlyphTextButton(stringResource(R.string.anim_new_keyframe), { vm.animationAddKeyframe(duplicate = false) }) { drawGlyphPlus(this) }
            }
            // The duplicate and new-keyframe buttons share `animationAddKeyframe` and differ only
            // in the `duplicate` flag.
            GlyphTextButton(stringResource(R.string.anim_duplicate_frame), { vm.animationAddKeyframe(duplicate = true) }) { drawGlyphDuplicate(this) }
            GlyphTextButton(stringResource(R.string.anim_delete_frame), { vm.animationRemoveKeyframe() }) { drawGlyphTrash(this) }
            GlyphTextButton(stringResource(R.string.anim_multi_select), {
                // Entering multi-select turns the mode on and then toggles the current frame's
                // selection, so the frame being viewed starts out selected.
                vm.anim.isMultiSelectMode = true
                vm.animationToggleFrameSelection(vm.anim.currentTime)
            }) { drawGlyphSelect(this) }
        }
        Spacer(Modifier.width(6.dp))
        // Status + settings stay pinned outside the scroll region.
        val statusText =
            if (compact) stringResource(R.string.anim_status_compact, vm.anim.framerate, vm.anim.currentTime + 1, vm.anim.length)
            else stringResource(R.string.anim_status_full, vm.anim.framerate, vm.anim.length, vm.anim.currentTime + 1)
        // The status is kept to one line and truncated with an ellipsis, so it cannot push the
        // settings button out of the row.
        Text(statusText, color = morandi.subText,
            fontSize = if (compact) 9.5.sp else 10.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(Modifier.width(6.dp))
        // The glyph changes to a close mark when `toolbarExpanded` is true, whether the click runs
        // the default toggle or an action passed in by the caller.
        GlyphButton(onToggleSettings, description = stringResource(R.string.anim_settings)) {
            if (vm.anim.toolbarExpanded) drawGlyphClose(this) else drawGlyphSettings(this)
        }
    }
}
