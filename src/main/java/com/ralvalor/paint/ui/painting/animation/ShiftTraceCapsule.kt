/*
 * Draws a floating pill of shift-trace controls that slides down into view while
 * vm.anim.shiftTraceActive is true and slides back up when it turns false. Every control reads its
 * current state from vm.anim during composition and writes back to it on tap, so the pill
 * recomposes from the view model rather than holding state of its own. The reference switch and
 * the gesture toggle set fields on vm.anim directly. Reset and Confirm hand off to
 * animationResetShiftTrace and animationToggleShiftTrace.
 */
package com.ralvalor.paint.ui.painting.animation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.ShiftTraceGestureMode
import com.ralvalor.paint.core.ShiftTraceTarget
import com.ralvalor.paint.core.animationResetShiftTrace
import com.ralvalor.paint.core.animationToggleShiftTrace
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.reportUiSlot
import com.ralvalor.paint.ui.theme.morandi

/**
 * Shift Trace Capsule: a floating control pill shown while shift trace is active. Contains:
 * 1. **PREV/NEXT reference switch** -- two-option segmented control with dot+label
 * 2. **Gesture mode toggle** -- align frame / move canvas
 * 3. **Reset** -- resets shift trace for the current target
 * 4. **Confirm** -- toggles shift trace
 */
@Composable
fun ShiftTraceCapsule(
    vm: PaintViewModel,
    modifier: Modifier = Modifier,
) {
    // Captured once per composition and shared by every tap handler below, so each control gives
    // haptic feedback through the same host.
    val hf = LocalHapticFeedback.current

    // One shape object is reused by shadow, clip and border, so the shadow outline, the clipped
    // fill and the border stroke all follow the same 20dp corners.
    val capsuleShape = RoundedCornerShape(20.dp)

    // Visibility follows vm.anim.shiftTraceActive alone. The offset lambdas return minus the full
    // height, so a 40px-tall pill starts 40px above its resting place on enter and ends there on
    // exit.
    AnimatedVisibility(
        visible = vm.anim.shiftTraceActive,
        modifier = modifier,
        enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
    ) {
        // Modifier order matters here. reportUiSlot is first, so it sees the pill's full outer
        // size. The shadow comes before clip, so clipping does not cut it off. The clip comes
        // before background and border, so both get rounded corners. Padding is last, so it only
        // insets the content inside the border.
        Row(
            modifier = Modifier
                .reportUiSlot(vm, UiPanelSlot.SHIFT_TRACE_CAPSULE)
                .shadow(
                    elevation = 16.dp, shape = capsuleShape,
                    ambientColor = Color.Black.copy(alpha = 0.30f),
                    spotColor = Color.Black.copy(alpha = 0.40f),
                )
                .clip(capsuleShape)
                .background(morandi.panelHi.copy(alpha = 0.94f))
                .border(
                    1.dp,
                    Brush.verticalGradient(
                        listOf(Color.White.copy(alpha = 0.25f), Color.White.copy(alpha = 0.06f)),
                    ),
                    capsuleShape,
                )
                .padding(horizontal = 6.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ── PREV / NEXT reference segmented toggle (with onion-skin color dots) ──
            val currentTarget = vm.anim.shiftTraceTarget
            // This inner track holds the two reference options with a 2dp gap and 2dp inset. The
            // highlighted option's tint shows against the track's panel colour.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(morandi.panel)
                    .padding(2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The stored onion-skin colour values are wrapped into Compose Colors, so each dot
                // matches the tint used for that direction's onion skin.
                val onionBackwardCol = Color(vm.anim.onionColorBackward)
                val onionForwardCol = Color(vm.anim.onionColorForward)

                // PREV option
                val prevSelected = currentTarget == ShiftTraceTarget.PREV
                // The PREV option has no ripple because indication is null. The tap is confirmed
                // by a light haptic tick and by the accent-tinted background that appears once
                // shiftTraceTarget becomes PREV.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (prevSelected) morandi.accent.copy(alpha = 0.22f) else Color.Transparent)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { hf.performHapticFeedback(HapticFeedbackType.TextHandleMove); vm.anim.shiftTraceTarget = ShiftTraceTarget.PREV }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // color dot for backward onion skin
                    Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(onionBackwardCol))
                    // The label's colour and weight switch with the selection, so the chosen side
                    // reads as both tinted and semibold.
                    Text(
                        stringResource(R.string.timeline_shift_trace_prev),
                        color = if (prevSelected) morandi.accent else morandi.subText,
                        fontSize = 11.5.sp,
                        fontWeight = if (prevSelected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }

                // NEXT option
                val nextSelected = currentTarget != ShiftTraceTarget.PREV
                // NEXT counts as selected for any target other than PREV, so exactly one of the
                // two options is always highlighted. A tap sets the target to NEXT explicitly.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (nextSelected) morandi.accent.copy(alpha = 0.22f) else Color.Transparent)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { hf.performHapticFeedback(HapticFeedbackType.TextHandleMove); vm.anim.shiftTraceTarget = ShiftTraceTarget.NEXT }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // color dot for forward onion skin
                    Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(onionForwardCol))
                    Text(
                        stringResource(R.string.timeline_shift_trace_next),
                        color = if (nextSelected) morandi.accent else morandi.subText,
                        fontSize = 11.5.sp,
                        fontWeight = if (nextSelected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }

            // ── Separator ──
            Spacer(
                modifier = Modifier
                    .width(1.dp)
                    .height(18.dp)
                    .background(morandi.border.copy(alpha = 0.6f)),
            )

            // ── Gesture mode toggle ──
            val currentMode = vm.anim.shiftTraceGestureMode
            // Tapping flips between two modes using the mode captured at this composition.
            // ALIGN_FRAME becomes MOVE_CANVAS, and any other mode becomes ALIGN_FRAME. The
            // background tint is only present in ALIGN_FRAME.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (currentMode == ShiftTraceGestureMode.ALIGN_FRAME) morandi.accent.copy(alpha = 0.18f) else morandi.panel)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // The haptic fires before the state write. This matches the other light
                        // toggles in the pill, which all use TextHandleMove.
                        hf.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        // Writing the field triggers recomposition, which swaps the label, its
                        // colour and the background tint in one pass.
                        vm.anim.shiftTraceGestureMode =
                            if (currentMode == ShiftTraceGestureMode.ALIGN_FRAME) ShiftTraceGestureMode.MOVE_CANVAS
                            else ShiftTraceGestureMode.ALIGN_FRAME
                    }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label names the current mode, not the mode a tap would switch to.
                Text(
                    text = stringResource(
                        if (currentMode == ShiftTraceGestureMode.ALIGN_FRAME) R.string.timeline_shift_trace_align
                        else R.string.timeline_shift_trace_move_canvas,
                    ),
                    color = if (currentMode == ShiftTraceGestureMode.ALIGN_FRAME) morandi.accent else morandi.subText,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // ── Reset shift trace for the current target ──
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(morandi.panel)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // Reset uses the stronger LongPress haptic, which sets it apart from the
                        // lighter ticks of the selection toggles.
                        hf.performHapticFeedback(HapticFeedbackType.LongPress)
                        // The target is read from vm.anim at tap time, not from the currentTarget
                        // captured during composition. The reset therefore applies to whichever
                        // reference is selected when the tap lands.
                        animationResetShiftTrace(vm, vm.anim.shiftTraceTarget)
                    }
                    .padding(horizontal = 9.dp, vertical = 4.dp),
            ) {
                Text(
                    stringResource(R.string.reset),
                    color = morandi.text,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // ── Confirm (toggles shift trace) ──
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(morandi.accent)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { hf.performHapticFeedback(HapticFeedbackType.TextHandleMove); animationToggleShiftTrace(vm) }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                // White text sits on the solid accent fill, marking Confirm as the primary action.
                // Its tap calls animationToggleShiftTrace(vm). Whether the pill then slides away
                // depends only on what that call leaves in vm.anim.shiftTraceActive.
                Text(
                    stringResource(R.string.confirm),
                    color = Color.White,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
