/*
 * Builds the pose panel for the current 3D layer: it reads vm.currentLayer3DState and uses its
 * modelType to choose the cat or human preset list, category tabs and joint slider table. It then
 * stacks a header of actions, a preset row, axis sliders for the selected bone, category tabs and
 * a filtered list of joint sliders. Every slider change writes straight to the view model through
 * set3DJointAngle. The first change of a drag stores the state from before the drag in
 * latestDragSnapshot, and releasing the slider hands that snapshot to commitSliderIfNeeded, so a
 * whole drag becomes one undo entry. PoseAngleRow converts between degrees and the slider's 0..1
 * fraction.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.push3DUndoState
import com.ralvalor.paint.core.redo3D
import com.ralvalor.paint.core.reset3DJointAngles
import com.ralvalor.paint.core.set3DJointAngle
import com.ralvalor.paint.core.undo3D
import com.ralvalor.paint.core.update3DState
import com.ralvalor.paint.model.Interaction3DMode
import com.ralvalor.paint.model.Model3DState
import com.ralvalor.paint.ui.components.ReSlider
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * These suffixes are added to the selected bone's name to form its jointAngles keys. The per-bone
 * reset below builds the same three keys from literal "_p", "_y" and "_r" strings, so a change
 * here must be matched there.
 */
private const val AXIS_PITCH_SUFFIX = "_p"
private const val AXIS_YAW_SUFFIX = "_y"
private const val AXIS_ROLL_SUFFIX = "_r"

/**
 * Pushes the snapshot to undo only when a snapshot exists, a current state exists and the two
 * compare unequal with !=. A release without a drag, or a drag that ends where it began, therefore
 * adds no undo entry.
 */
internal fun commitSliderIfNeeded(vm: PaintViewModel, latestDragSnapshot: MutableState<Model3DState?>) {
    val snapshot = latestDragSnapshot.value
    val current = vm.currentLayer3DState
    // For example, a drag from 10° to 25° leaves a 10° snapshot against a 25° current state, so
    // the snapshot is pushed. If the slider is dragged back to 10° before release, the two are
    // equal and nothing is pushed.
    if (snapshot != null && current != null && snapshot != current) {
        vm.push3DUndoState(snapshot)
    }
    // The snapshot is cleared on every path, including a null current state, so the first onValue
    // of the next drag captures a fresh one.
    latestDragSnapshot.value = null
}

@Composable
fun PoseAdjustmentPanel(
    vm: PaintViewModel,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // With no 3D state, the function calls onDismiss during composition and returns early, so
    // nothing below, including the remember calls, runs on that pass.
    val state = vm.currentLayer3DState
    if (state == null) {
        onDismiss()
        return
    }

    // This flag is not keyed, so it lasts across recompositions. While it is true,
    // JointOffsetPanel is composed ahead of the main Column, and its callback sets the flag back
    // to false.
    val showJointPanel = remember { mutableStateOf(false) }

    if (showJointPanel.value) {
        JointOffsetPanel(vm, { showJointPanel.value = false })
    }

    val config = LocalConfiguration.current
    // Counts as a tablet only when the screen is at least 600dp wide and not taller than wide. An
    // 800x1280 portrait screen is therefore not a tablet. Tablets get the narrower 360dp panel and
    // the taller 300dp slider list.
    val isTablet = config.screenWidthDp >= 600 && config.screenWidthDp >= config.screenHeightDp
    val shape = RoundedCornerShape(20.dp)

    // The modelType is compared with "cat" ignoring case. Every other value, including
    // unrecognised types, uses the human lists.
    val isCat = state.modelType.equals("cat", ignoreCase = true)

    // --- Pose definitions: preset key to label ---
    val poses = remember(isCat) {
        // The first element of each pair is the preset key and the second its label resource.
        // PresetItemContent receives the whole list together with the state and the view model.
        if (isCat) listOf(
            "stand" to R.string.layer_3d_cat_stand,
            "sit" to R.string.layer_3d_cat_sit,
            "loaf" to R.string.layer_3d_cat_loaf,
            "stretch" to R.string.layer_3d_cat_stretch,
            "walk" to R.string.layer_3d_cat_walk,
            "curl" to R.string.layer_3d_cat_curl,
            "pounce" to R.string.layer_3d_cat_pounce,
            "rear" to R.string.layer_3d_cat_rear,
            "look" to R.string.layer_3d_cat_look,
        ) else listOf(
            "stand" to R.string.layer_3d_pose_stand,
            "sit" to R.string.layer_3d_pose_sit,
            "action" to R.string.layer_3d_pose_action,
            "crossed" to R.string.layer_3d_pose_crossed,
            "hips" to R.string.layer_3d_pose_hips,
            "kneel" to R.string.layer_3d_pose_kneel,
        )
    }

    // --- Joint category ---
    val categories = remember(isCat) {
        // Both lists begin with ALL, which is what makes the reset of selectedCategory on a model
        // switch valid.
        if (isCat) listOf(JointCategory.ALL, JointCategory.HEAD, JointCategory.TORSO, JointCategory.FRONT_LEGS, JointCategory.HIND_LEGS, JointCategory.TAIL)
        else listOf(JointCategory.ALL, JointCategory.HEAD, JointCategory.TORSO, JointCategory.ARMS, JointCategory.LEGS)
    }
    // Keyed on isCat, so switching between the cat and human models returns the selection to ALL,
    // a category present in both tab lists.
    val selectedCategory = remember(isCat) { mutableStateOf(JointCategory.ALL) }

    // --- Joint slider definitions ---
    val joints = remember(isCat) {
        // The two numbers are the slider range in degrees, passed as min and max to PoseAngleRow.
        // They are not always symmetric. Elbows and knees run from 0 to 135, so 0° sits at the
        // slider's left end. A key that is missing from jointAngles reads as 0°.
        if (isCat) listOf(
            JointDef("cat_head_pitch", R.string.layer_3d_joint_cat_head_pitch, -30f, 30f, JointCategory.HEAD),
            JointDef("cat_head_yaw", R.string.layer_3d_joint_cat_head_yaw, -40f, 40f, JointCategory.HEAD),
            JointDef("cat_spine_arch", R.string.layer_3d_joint_cat_spine, -25f, 30f, JointCategory.TORSO),
            JointDef("cat_fl_leg", R.string.layer_3d_joint_cat_fl_leg, -45f, 45f, JointCategory.FRONT_LEGS),
            JointDef("cat_fr_leg", R.string.layer_3d_joint_cat_fr_leg, -45f, 45f, JointCategory.FRONT_LEGS),
            JointDef("cat_hl_leg", R.string.layer_3d_joint_cat_hl_leg, -50f, 45f, JointCategory.HIND_LEGS),
            JointDef("cat_hr_leg", R.string.layer_3d_joint_cat_hr_leg, -50f, 45f, JointCategory.HIND_LEGS),
            JointDef("cat_tail_pitch", R.string.layer_3d_joint_cat_tail_pitch, -50f, 50f, JointCategory.TAIL),
            JointDef("cat_tail_yaw", R.string.layer_3d_joint_cat_tail_yaw, -45f, 45f, JointCategory.TAIL),
        ) else listOf(
            // Head
            JointDef("head_pitch", R.string.layer_3d_joint_head_pitch, -40f, 40f, JointCategory.HEAD),
            JointDef("head_yaw", R.string.layer_3d_joint_head_yaw, -55f, 55f, JointCategory.HEAD),
            // Torso
            JointDef("spine_pitch", R.string.layer_3d_joint_spine_pitch, -25f, 35f, JointCategory.TORSO),
            JointDef("spine_yaw", R.string.layer_3d_joint_spine_yaw, -40f, 40f, JointCategory.TORSO),
            // Arms
            JointDef("l_arm_pitch", R.string.layer_3d_joint_l_arm_pitch, -90f, 90f, JointCategory.ARMS),
            JointDef("l_arm_yaw", R.string.layer_3d_joint_l_arm_yaw, -80f, 80f, JointCategory.ARMS),
            JointDef("l_elbow", R.string.layer_3d_joint_l_elbow, 0f, 135f, JointCategory.ARMS),
            JointDef("r_arm_pitch", R.string.layer_3d_joint_r_arm_pitch, -90f, 90f, JointCategory.ARMS),
            JointDef("r_arm_yaw", R.string.layer_3d_joint_r_arm_yaw, -80f, 80f, JointCategory.ARMS),
            JointDef("r_elbow", R.string.layer_3d_joint_r_elbow, 0f, 135f, JointCategory.ARMS),
            // Legs
            JointDef("l_thigh_pitch", R.string.layer_3d_joint_l_thigh_pitch, -80f, 50f, JointCategory.LEGS),
            JointDef("l_thigh_yaw", R.string.layer_3d_joint_l_thigh_yaw, -35f, 35f, JointCategory.LEGS),
            JointDef("l_knee", R.string.layer_3d_joint_l_knee, 0f, 135f, JointCategory.LEGS),
            JointDef("r_thigh_pitch", R.string.layer_3d_joint_r_thigh_pitch, -80f, 50f, JointCategory.LEGS),
            JointDef("r_thigh_yaw", R.string.layer_3d_joint_r_thigh_yaw, -35f, 35f, JointCategory.LEGS),
            JointDef("r_knee", R.string.layer_3d_joint_r_knee, 0f, 135f, JointCategory.LEGS),
        )
    }

    // Recomputed when the tab or the joint table changes. ALL returns the table unchanged instead
    // of filtering it.
    val filteredJoints = remember(joints, selectedCategory.value) {
        if (selectedCategory.value == JointCategory.ALL) joints
        else joints.filter { it.category == selectedCategory.value }
    }

    // --- State before a slider drag, pushed to undo when the drag ends ---
    val latestDragSnapshot = remember { mutableStateOf<Model3DState?>(null) }

    // --- Main layout ---
    Column(
        modifier = modifier
            .widthIn(max = if (isTablet) 360.dp else 480.dp)
            .shadow(16.dp, shape, ambientColor = Color.Black.copy(alpha = 0.28f))
            .clip(shape)
            .background(morandi.panel.copy(alpha = 0.96f))
            .border(1.dp, morandi.border.copy(alpha = 0.45f), shape)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // Header
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.layer_3d_pose_rigging), color = morandi.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // When canUndo3D is false, the undo button's background and icon are dimmed and
                // its click is disabled. The redo button below follows the same rule with
                // canRedo3D.
                Box(Modifier.size(30.dp).clip(CircleShape).background(if (vm.canUndo3D) morandi.panelHi else morandi.panelHi.copy(alpha = 0.35f)).clickable(enabled = vm.canUndo3D, onClick = { vm.undo3D() }), contentAlignment = Alignment.Center) {
                    Icon(painterResource(R.drawable.ic_undo), contentDescription = stringResource(R.string.layer_3d_pose_undo), modifier = Modifier.size(15.dp), tint = if (vm.canUndo3D) morandi.icon else morandi.icon.copy(alpha = 0.35f))
                }
                Box(Modifier.size(30.dp).clip(CircleShape).background(if (vm.canRedo3D) morandi.panelHi else morandi.panelHi.copy(alpha = 0.35f)).clickable(enabled = vm.canRedo3D, onClick = { vm.redo3D() }), contentAlignment = Alignment.Center) {
                    Icon(painterResource(R.drawable.ic_redo), contentDescription = stringResource(R.string.layer_3d_pose_redo), modifier = Modifier.size(15.dp), tint = if (vm.canRedo3D) morandi.icon else morandi.icon.copy(alpha = 0.35f))
                }
                // 关节位置微调 toggle
                Box(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(morandi.panelHi)
                        .clickable {
                            // 进入位置微调时切换到骨骼交互并关闭本面板
                            val wasOn = vm.jointPositionEditMode
                            // Turning the mode off only flips the flag. The panel stays open and
                            // the interaction mode is left as it is.
                            vm.jointPositionEditMode = !wasOn
                            if (!wasOn) {
                                vm.active3DInteractionMode = Interaction3DMode.BONE
                                onDismiss()
                            }
                        }
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Because turning the mode on also dismisses the panel, the "on" label is seen
                    // only when the panel is opened while the mode is already active.
                    Text(
                        if (vm.jointPositionEditMode) "微调中 · 点此退出" else "关节位置",
                        color = morandi.accent, fontSize = 11.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    )
                }
                // 数值设定 — 打开关节滑杆面板
                Box(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(morandi.panelHi)
                        .clickable { showJointPanel.value = true }
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                ) {
                    // Tapping this sets showJointPanel, which composes JointOffsetPanel on the
                    // next pass.
                    Text(
                        "数值",
                        color = morandi.subText, fontSize = 11.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    )
                }
                // Reset
                Box(Modifier.clip(RoundedCornerShape(10.dp)).background(morandi.panelHi).clickable(onClick = { vm.reset3DJointAngles() }).padding(horizontal = 8.dp, vertical = 5.dp)) {
                    // Resetting all joints is left entirely to vm.reset3DJointAngles. Unlike the
                    // per-bone and per-row resets, this handler pushes no undo state itself.
                    Text(stringResource(R.string.layer_3d_pose_reset_joints), color = morandi.subText, fontSize = 11.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium)
                }
                // Close
                Box(Modifier.size(30.dp).clip(CircleShape).background(morandi.panelHi.copy(alpha = 0.5f)).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
                    // Closing uses the same onDismiss callback as the null-state path above.
                    Icon(painterResource(R.drawable.ic_x), contentDescription = stringResource(R.string.common_close), modifier = Modifier.size(15.dp), tint = morandi.subText)
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // === Row 1: Poses ===
        LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // PresetItemContent returns a function that is invoked here with the LazyItemScope
            // receiver and the item index.
            items(poses.size) { i -> PresetItemContent(poses, state, vm)(this, i) }
        }

        Spacer(Modifier.height(10.dp))

        // === Selected bone angle (axis sliders for the selected bone) ===
        val boneName = vm.active3DSelectedJointName
        // The axis sliders appear only while the view model has a selected joint name. Otherwise
        // the hint text in the else branch is shown.
        if (boneName != null) {
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(morandi.accent.copy(alpha = 0.10f))
                    .border(1.dp, morandi.accent.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.layer_3d_pose_selected_bone), color = morandi.subText, fontSize = 10.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(boneName, color = morandi.accent, fontSize = 11.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                        Box(
                            Modifier.clip(RoundedCornerShape(7.dp)).background(morandi.panelHi)
                                .clickable {
                                    // 一次性重置整根骨的 p/y/r(先记入撤销)
                                    val s = vm.currentLayer3DState
                                    // The current state is pushed before anything changes, so undo
                                    // restores the bone's three values. The keys are removed
                                    // rather than set to zero, so they read back as 0° through the
                                    // ?: 0f defaults. For a bone named spine, this removes
                                    // spine_p, spine_y and spine_r.
                                    if (s != null) {
                                        vm.push3DUndoState(s)
                                        val keys = listOf("${boneName}_p", "${boneName}_y", "${boneName}_r")
                                        vm.update3DState(s.copy(jointAngles = s.jointAngles.filterKeys { it !in keys }))
                                    }
                                }
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text(stringResource(R.string.layer_3d_pose_reset_bone), color = morandi.subText, fontSize = 10.sp) }
                    }
                }
                // These ranges are wider than the joint table's: pitch runs ±150 and yaw and roll
                // ±180. The "<bone>_p" style keys are separate entries in the same jointAngles map
                // from table keys such as head_pitch.
                listOf(
                    Triple(AXIS_PITCH_SUFFIX, R.string.layer_3d_axis_pitch, -150f to 150f),
                    Triple(AXIS_YAW_SUFFIX, R.string.layer_3d_axis_yaw, -180f to 180f),
                    Triple(AXIS_ROLL_SUFFIX, R.string.layer_3d_axis_roll, -180f to 180f),
                ).forEach { (suffix, labelRes, range) ->
                    val key = "$boneName$suffix"
                    val deg = state.jointAngles[key] ?: 0f
                    // The three lambdas are onValue, onRelease and onReset. onValue captures the
                    // snapshot only on the first change of a drag. onRelease commits the snapshot.
                    // onReset pushes the current state and zeroes the axis.
                    PoseAngleRow(stringResource(labelRes), deg, range.first, range.second, { v ->
                        if (latestDragSnapshot.value == null) latestDragSnapshot.value = vm.currentLayer3DState
                        vm.set3DJointAngle(key, v)
                    }, { commitSliderIfNeeded(vm, latestDragSnapshot) }, {
                        // deg is the value read at composition. The 0.05 threshold matches
                        // PoseAngleRow's active test, so tapping a badge that already shows zero
                        // adds no undo entry.
                        if (kotlin.math.abs(deg) >= 0.05f) {
                            vm.currentLayer3DState?.let { vm.push3DUndoState(it) }
                            vm.set3DJointAngle(key, 0f)
                        }
                    })
                }
            }
        } else {
            Text(
                stringResource(R.string.layer_3d_pose_no_selection),
                color = morandi.subText.copy(alpha = 0.8f), fontSize = 10.sp,
                modifier = Modifier.padding(start = 2.dp),
            )
        }

        Spacer(Modifier.height(10.dp))

        // === Joint category tabs ===
        LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Selecting a tab changes selectedCategory, which recomputes filteredJoints and so
            // replaces the slider list below.
            items(categories) { cat ->
                val isActive = selectedCategory.value == cat
                Box(
                    Modifier.clip(RoundedCornerShape(8.dp)).background(if (isActive) morandi.accent else morandi.panelHi).clickable { selectedCategory.value = cat }.padding(horizontal = 8.dp, vertical = 3.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(stringResource(cat.titleRes), color = if (isActive) morandi.panel else morandi.subText, fontSize = 10.sp, fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium)
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // === Joint sliders ===
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = if (isTablet) 300.dp else 200.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by joint.key, so a row keeps its identity while filtering adds or
            // removes its neighbours. The callbacks follow the same snapshot, commit and
            // guarded-reset pattern as the bone axis rows.
            items(filteredJoints, key = { it.key }) { joint ->
                val angle = state.jointAngles[joint.key] ?: 0f
                PoseAngleRow(stringResource(joint.titleRes), angle, joint.min, joint.max, { v ->
                    if (latestDragSnapshot.value == null) latestDragSnapshot.value = vm.currentLayer3DState
                    vm.set3DJointAngle(joint.key, v)
                }, { commitSliderIfNeeded(vm, latestDragSnapshot) }, {
                    if (kotlin.math.abs(angle) >= 0.05f) {
                        vm.currentLayer3DState?.let { vm.push3DUndoState(it) }
                        vm.set3DJointAngle(joint.key, 0f)
                    }
                })
            }
        }
    }
}

@Composable
internal fun PoseAngleRow(
    label: String,
    angle: Float,
    min: Float,
    max: Float,
    onValue: (Float) -> Unit,
    onRelease: () -> Unit,
    onReset: () -> Unit,
) {
    // Maps the angle onto 0..1 across the range. For a knee (0..135), 67.5° gives 0.5. Values
    // outside the range, for example ones set elsewhere with the wider axis ranges, are clamped to
    // an end of the slider, while the label still shows the real value. All ranges defined in this
    // file have max greater than min, so the division is never by zero.
    val fraction = ((angle - min) / (max - min)).coerceIn(0f, 1f)
    // Only positive values get a "+". Negative values keep the minus sign from roundToInt, so
    // -12.6 shows as "-13°" and 0.04 shows as "+0°".
    val sign = if (angle > 0f) "+" else ""
    // Angles at or above 0.05° in magnitude highlight the badge and show the reset icon.
    val active = abs(angle) >= 0.05f

    Column(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = morandi.text, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            // The whole badge is the reset target, and onReset fires even when the badge is
            // inactive. The callers' own 0.05 guards keep that from doing anything.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (active) morandi.accent.copy(alpha = 0.14f) else morandi.panelHi)
                    .clickable { onReset() }
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    "$sign${angle.roundToInt()}°",
                    color = if (active) morandi.accent else morandi.subText,
                    fontSize = 10.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                )
                if (active) {
                    Icon(painterResource(R.drawable.ic_refresh), contentDescription = stringResource(R.string.layer_3d_pose_reset_single), modifier = Modifier.size(10.dp), tint = morandi.accent)
                }
            }
        }
        // Values within 2.5° of zero snap to zero
        ReSlider(
            fraction,
            {
                // This is the inverse of fraction. With pitch at -150..150, a fraction of 0.51
                // gives 3° and is kept, while 0.505 gives 1.5° and becomes 0. For a 0..135 knee,
                // the snap covers only the first 2.5° above the left end.
                val v = min + it * (max - min)
                onValue(if (abs(v) <= 2.5f) 0f else v)
            },
            Modifier,
            16,
            onRelease,
        )
    }
}
