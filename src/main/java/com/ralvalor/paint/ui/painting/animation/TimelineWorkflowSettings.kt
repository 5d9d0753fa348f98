/*
 * Shows the animation drawing-workflow settings section. It has a manual-keyframes switch with a
 * hint whose text follows the current mode. While manual keyframes are on, it also shows a
 * previous-frame-reference switch with its own hint. Switch positions are read from the model on
 * each recomposition, and changes go through the animation setter functions rather than writing to
 * vm.anim directly.
 */
package com.ralvalor.paint.ui.painting.animation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.animationSetManualKeyframes
import com.ralvalor.paint.core.animationSetPreviousFrameReference
import com.ralvalor.paint.core.getPreviousFrameReference
import com.ralvalor.paint.ui.components.ReSectionTitle
import com.ralvalor.paint.ui.components.ReSwitch
import com.ralvalor.paint.ui.theme.morandi

@Composable
fun TimelineWorkflowSettings(vm: PaintViewModel) {
    ReSectionTitle(
        stringResource(R.string.anim_drawing_workflow),
        Modifier.padding(start = 12.dp)
    )
    CompactSettingRow(label = stringResource(R.string.anim_manual_keyframes)) {
        ReSwitch(vm.anim.manualKeyframes, { animationSetManualKeyframes(vm, it) })
    }
    // The hint switches between manual and automatic wording using the same value that drives the
    // switch above.
    Text(
        stringResource(if (vm.anim.manualKeyframes) R.string.anim_manual_keyframes_hint else R.string.anim_auto_keyframes_hint),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        fontSize = 11.sp, color = morandi.subText
    )
    // The reference row and its hint show only in manual mode.
    if (vm.anim.manualKeyframes) {
        CompactSettingRow(label = stringResource(R.string.anim_previous_frame_reference)) {
            // The value comes from getPreviousFrameReference on vm.anim rather than a direct
            // field.
            ReSwitch(getPreviousFrameReference(vm.anim), { animationSetPreviousFrameReference(vm, it) })
        }
        Text(
            stringResource(R.string.anim_previous_frame_reference_hint),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            fontSize = 11.sp, color = morandi.subText
        )
    }
}
