package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.push3DUndoState
import com.ralvalor.paint.core.skeletonForState
import com.ralvalor.paint.core.update3DState
import com.ralvalor.paint.model.JointOffsetSpec
import com.ralvalor.paint.model.Model3DState
import com.ralvalor.paint.model.PosePresets
import com.ralvalor.paint.ui.theme.morandi

/**
 * The numeric joint offsets of the current 3D layer ("数值" in the pose panel): one slider per bone
 * for its rest offset ([JointOffsetSpec], ±[JointOffsetSpec.RANGE] on the default axis), grouped
 * by body part for the cat and listed from the model's skeleton otherwise. A drag is one undo step.
 */
@Composable
internal fun JointOffsetPanel(vm: PaintViewModel, onDismiss: () -> Unit) {
    val state = vm.currentLayer3DState ?: return
    val groups = if (PosePresets.isCat(state.modelType)) JointOffsetSpec.CAT_BONES
    else listOf(JointOffsetSpec.BoneGroup(stringResource(R.string.layer_3d_part_all), vm.skeletonForState(state)?.joints?.map { it.name }.orEmpty()))
    val dragStart = remember { mutableStateOf<Model3DState?>(null) }
    val setOffset = { s: Model3DState, bone: String, v: Float ->
        vm.update3DState(s.copy(jointRestOffsets = JointOffsetSpec.withOffset(s.jointRestOffsets, bone, v)))
    }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.widthIn(max = 360.dp).clip(RoundedCornerShape(20.dp)).background(morandi.panel)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("数值", color = morandi.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (JointOffsetSpec.hasOffsets(state.jointRestOffsets)) {
                        Box(Modifier.clip(RoundedCornerShape(10.dp)).background(morandi.panelHi).clickable {
                            vm.push3DUndoState(state)
                            vm.update3DState(state.copy(jointRestOffsets = JointOffsetSpec.clearOffsets(state.jointRestOffsets)))
                        }.padding(horizontal = 8.dp, vertical = 5.dp)) {
                            Text(stringResource(R.string.layer_3d_pose_reset_joints), color = morandi.subText, fontSize = 11.sp)
                        }
                    }
                    Box(Modifier.size(30.dp).clip(CircleShape).background(morandi.panelHi.copy(alpha = 0.5f)).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
                        Icon(painterResource(R.drawable.ic_x), contentDescription = stringResource(R.string.common_close), modifier = Modifier.size(15.dp), tint = morandi.subText)
                    }
                }
            }
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                groups.forEach { group ->
                    item { Text(group.label, color = morandi.subText, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                    items(group.bones) { bone ->
                        val offset = JointOffsetSpec.offsetOf(state.jointRestOffsets, bone)
                        PoseAngleRow(bone, offset, -JointOffsetSpec.RANGE, JointOffsetSpec.RANGE, { v ->
                            if (dragStart.value == null) dragStart.value = vm.currentLayer3DState
                            vm.currentLayer3DState?.let { setOffset(it, bone, v) }
                        }, { commitSliderIfNeeded(vm, dragStart) }, {
                            if (offset != 0f) {
                                vm.push3DUndoState(state)
                                setOffset(state, bone, 0f)
                            }
                        })
                    }
                }
            }
        }
    }
}
