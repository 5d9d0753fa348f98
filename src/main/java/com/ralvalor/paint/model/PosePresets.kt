package com.ralvalor.paint.model

import java.util.concurrent.ConcurrentHashMap

/**
 * Translates a slider/parameter map (per-joint sliders, per-bone rotate and
 * translate overrides, and a handful of named pose presets) to per-bone Euler
 * degrees, per-bone translations and a cat-curl bend scalar.
 */
object PosePresets {

    const val ACTION = "action"
    const val CAT_CURL_KEY = "cat_curl"
    const val CROSSED = "crossed"
    const val CURL = "curl"
    const val HIPS = "hips"
    const val KNEEL = "kneel"
    const val LOAF = "loaf"
    const val LOOK = "look"
    const val POUNCE = "pounce"
    const val REAR = "rear"
    const val SIT = "sit"
    const val STAND = "stand"
    const val STRETCH = "stretch"
    const val WALK = "walk"

    /** Cat slider keys consumed by [buildCatPose]; never treated as raw per-bone keys. */
    private val CAT_SEMANTIC_KEYS = setOf(
        "cat_head_pitch", "cat_head_yaw", "cat_spine_arch",
        "cat_fl_leg", "cat_fr_leg", "cat_hl_leg", "cat_hr_leg",
        "cat_tail_pitch", "cat_tail_yaw"
    )

    /** Humanoid slider keys consumed by [buildHumanoidPose]; never treated as raw per-bone keys. */
    private val HUMANOID_SEMANTIC_KEYS = setOf(
        "spine_pitch", "spine_yaw", "head_pitch", "head_yaw",
        "l_arm_pitch", "l_arm_yaw", "l_elbow",
        "r_arm_pitch", "r_arm_yaw", "r_elbow",
        "l_thigh_pitch", "l_thigh_yaw", "l_knee",
        "r_thigh_pitch", "r_thigh_yaw", "r_knee"
    )

    /** Computed ground shifts keyed by "<modelType>#<preset>". */
    private val groundShiftCache = ConcurrentHashMap<String, Float>()

    /** Hand-tuned ground shifts per model type and preset; take priority over computed ones. */
    private val TUNED_PRESET_SHIFT: Map<String, Map<String, Float>> = emptyMap()

    fun isCat(modelType: String): Boolean =
        modelType.equals("cat", ignoreCase = true)

    /**
     * Translate (not rotate) sliders stored under `"<joint>_t{x,y,z}"`,
     * accumulated per joint into `[x, y, z]` triples.
     */
    fun buildTranslations(
        modelType: String,
        posePreset: String,
        jointAngles: Map<String, Float>
    ): Map<String, FloatArray> {
        val out = HashMap<String, FloatArray>()
        for ((k, v) in jointAngles) {
            val (joint, idx) = when {
                k.endsWith("_tx") -> k.removeSuffix("_tx") to 0
                k.endsWith("_ty") -> k.removeSuffix("_ty") to 1
                k.endsWith("_tz") -> k.removeSuffix("_tz") to 2
                else -> continue
            }
            // A key that is exactly "_tx" has no joint name and is dropped.
            if (joint.isEmpty()) continue
            val arr = out.getOrPut(joint) { floatArrayOf(0f, 0f, 0f) }
            // Slider values are scaled down by 100.
            arr[idx] += v / 100f
        }
        return out
    }

    private fun putTranslation(
        m: HashMap<String, FloatArray>,
        name: String, x: Float, y: Float, z: Float
    ) {
        if (x == 0f && y == 0f && z == 0f) return
        m[name] = floatArrayOf(x, y, z)
    }

    /**
     * Vertical shift that puts the posed mesh's lowest point back at the rest
     * pose's lowest point. Uses a tuned value when one exists, otherwise
     * deforms the mesh with the preset alone (no sliders) and caches the result.
     */
    fun groundShiftForPreset(
        skinned: SkinnedMesh3D,
        modelType: String,
        posePreset: String
    ): Float {
        // Without a skeleton the result is 0 and nothing is cached.
        if (skinned.skeleton == null) return 0f
        val preset = posePreset.lowercase()
        TUNED_PRESET_SHIFT[modelType.lowercase()]?.get(preset)?.let { return it }
        // The tuned lookup lowercases modelType but this key keeps its case, so "Cat" and "cat"
        // get separate cache entries.
        val cacheKey = "$modelType#$preset"
        groundShiftCache[cacheKey]?.let { return it }
        // The preset is deformed with empty slider maps, so the shift depends only on model type
        // and preset. That is why it can be cached under those two.
        val deformed = skinned.createDeformedMesh(
            buildEulerMap(modelType, preset, emptyMap()), null, null, 0f,
            catCurlBend(modelType, preset, emptyMap()),
            buildTranslations(modelType, preset, emptyMap())
        )
        // With restMinY 0 and a posed lowest point of -0.3, the shift is 0.3, which lifts the mesh
        // back up.
        val shift = skinned.restMinY - skinned.minYOf(deformed)
        // Keep the cache bounded.
        if (groundShiftCache.size > 64) groundShiftCache.clear()
        groundShiftCache[cacheKey] = shift
        return shift
    }

    /**
     * Build the per-bone Euler map from presets + slider keys. Values are
     * `[pitch, yaw, roll]` triples in degrees, keyed by bone name.
     *
     * Translate-only sliders (`*_tx/ty/tz`) are skipped here; they are
     * handled by [buildTranslations].
     */
    fun buildEulerMap(
        modelType: String,
        posePreset: String,
        jointAngles: Map<String, Float>
    ): Map<String, FloatArray> {
        val b = Builder()
        if (isCat(modelType)) buildCatPose(b, posePreset, jointAngles)
        else buildHumanoidPose(b, posePreset, jointAngles)

        // Slider keys already consumed by the pose builders are not
        // applied a second time as raw per-bone keys.
        val cat = isCat(modelType)
        // Only the current model type's keys are skipped. For a cat rig, a humanoid key such as
        // "head_pitch" still lands on bone "head" as a raw offset.
        val semanticKeys = if (cat) CAT_SEMANTIC_KEYS else HUMANOID_SEMANTIC_KEYS

        // Raw per-bone offsets: "<bone>_pitch" / "_yaw" / "_roll" (or the
        // short "_p" / "_y" / "_r") add the value to that bone's axis.
        for ((k, v) in jointAngles) {
            // Without this skip, "head_pitch" would match the "_pitch" suffix below and be added
            // to bone "head" a second time.
            if (k in semanticKeys) continue
            val (bone, axis) = when {
                k.endsWith("_pitch") -> k.removeSuffix("_pitch") to 0
                k.endsWith("_yaw")   -> k.removeSuffix("_yaw") to 1
                k.endsWith("_roll")  -> k.removeSuffix("_roll") to 2
                // Single-letter aliases.
                k.endsWith("_p")     -> k.removeSuffix("_p") to 0
                k.endsWith("_y")     -> k.removeSuffix("_y") to 1
                k.endsWith("_r")     -> k.removeSuffix("_r") to 2
                else -> continue
            }
            if (bone.isEmpty()) continue
            // Adding to one humanoid alias (say "Head") changes every alias of that joint, because
            // [Builder.joint] stores one shared array under all of them.
            b.addTo(bone, axis, v)
        }
        return b.build()
    }

    /**
     * Cat-pose builder. Writes per-bone Euler triples keyed by cat
     * bone names (`spine_01`, `tail_02`, `shoulder_L`, …): first the
     * preset from [CatPosePresets], then the cat slider keys on top.
     */
    private fun buildCatPose(
        b: Builder,
        posePreset: String,
        jointAngles: Map<String, Float>
    ) {
        // Preset names are matched lowercased. An unknown preset adds no entries.
        CatPosePresets.TABLE[posePreset.lowercase()]?.forEach { (bone, euler) ->
            // All-zero entries add nothing.
            if (euler[0] == 0f && euler[1] == 0f && euler[2] == 0f) return@forEach
            b.addTo(bone, 0, euler[0])
            b.addTo(bone, 1, euler[1])
            b.addTo(bone, 2, euler[2])
        }
        // Slider keys for fine adjust. Each is signed; 0 = neutral.
        // Head / neck
        val headPitch = catSlider(jointAngles, "cat_head_pitch")
        if (headPitch != 0f) b.addTo("head", 0, headPitch)
        val headYaw = catSlider(jointAngles, "cat_head_yaw")
        // Cat yaw is written to index 2, the third slot of the triple, not index 1.
        if (headYaw != 0f) b.addTo("head", 2, headYaw)
        // Spine arch, spread over the spine chain.
        val arch = catSlider(jointAngles, "cat_spine_arch")
        if (arch != 0f) {
            // Weights sum to 1.3, so an arch of 10 gives 4, 4, 3 and 2 degrees of pitch.
            b.addTo("spine_01", 0, arch * 0.4f)
            b.addTo("spine_02", 0, arch * 0.4f)
            b.addTo("spine_03", 0, arch * 0.3f)
            b.addTo("chest",    0, arch * 0.2f)
        }
        // Front legs.
        val flLeg = catSlider(jointAngles, "cat_fl_leg")
        // The value is split evenly: 30 gives 15 on the shoulder and 15 on the elbow.
        if (flLeg != 0f) { b.addTo("shoulder_L", 0, flLeg * 0.5f); b.addTo("elbow_L", 0, flLeg * 0.5f) }
        val frLeg = catSlider(jointAngles, "cat_fr_leg")
        if (frLeg != 0f) { b.addTo("shoulder_R", 0, frLeg * 0.5f); b.addTo("elbow_R", 0, frLeg * 0.5f) }
        // Hind legs.
        val hlLeg = catSlider(jointAngles, "cat_hl_leg")
        if (hlLeg != 0f) { b.addTo("hip_L", 0, hlLeg * 0.5f); b.addTo("knee_L", 0, hlLeg * 0.5f) }
        val hrLeg = catSlider(jointAngles, "cat_hr_leg")
        if (hrLeg != 0f) { b.addTo("hip_R", 0, hrLeg * 0.5f); b.addTo("knee_R", 0, hrLeg * 0.5f) }
        // Tail — five segments, each contributes progressively less.
        val tailPitch = catSlider(jointAngles, "cat_tail_pitch")
        val tailYaw   = catSlider(jointAngles, "cat_tail_yaw")
        if (tailPitch != 0f || tailYaw != 0f) {
            for (i in 0 until 5) {
                // Falloff per segment is 1, 0.82, 0.64, 0.46, 0.28. A tail pitch of 10 gives 10,
                // 8.2, 6.4, 4.6, 2.8 on tail_01..tail_05, and yaw is scaled a further 0.8.
                val t = 1f - i * 0.18f
                if (tailPitch != 0f) b.addTo("tail_%02d".format(i + 1), 0, tailPitch * t)
                if (tailYaw   != 0f) b.addTo("tail_%02d".format(i + 1), 2, tailYaw   * t * 0.8f)
            }
        }
    }

    /** Cat-pose slider read. Falls back to 0 when no value is supplied. */
    private fun catSlider(jointAngles: Map<String, Float>, key: String): Float =
        jointAngles[key] ?: 0f

    /**
     * Humanoid-rig build. Starts from the named preset's joint angles,
     * adds the humanoid slider keys (`head_pitch` etc.) and emits each
     * joint under all of its bone-name aliases.
     */
    private fun buildHumanoidPose(
        b: Builder,
        posePreset: String,
        jointAngles: Map<String, Float>
    ) {
        var spinePitch = 0f; var spineYaw = 0f
        var headPitch  = 0f; var headYaw  = 0f
        var lArmPitch  = 0f; var rArmPitch  = 0f
        var lArmYaw    = 0f; var rArmYaw    = 0f
        var lElbow     = 0f; var rElbow     = 0f
        var lThighPitch = 0f; var rThighPitch = 0f
        var lThighYaw  = 0f; var rThighYaw  = 0f
        var lKnee      = 0f; var rKnee      = 0f
        var lArmRoll   = 0f; var rArmRoll   = 0f   // roll = twist
        // Unknown presets still register every humanoid joint below, with zero angles.
        when (posePreset.lowercase()) {
            PosePresets.SIT -> {
                spinePitch = 5f
                lArmPitch  = 25f; rArmPitch = 25f
                lElbow     = 40f; rElbow    = 40f
                lThighPitch =  80f; rThighPitch =  80f
                lKnee       = -80f; rKnee       = -80f
            }
            PosePresets.KNEEL -> {
                spinePitch = 12f
                rArmPitch = 35f
                rElbow = 40f
                lThighPitch = 75f; rThighPitch = -15f
                lKnee = -75f; rKnee = -85f
            }
            PosePresets.CROSSED -> {
                spinePitch = -4f
                lArmPitch  = 35f; rArmPitch = 35f
                lElbow     = 85f; rElbow    = 85f
                lArmRoll   = 30f; rArmRoll  = -30f
            }
            PosePresets.HIPS -> {
                lArmPitch  = -15f; rArmPitch = -15f
                lElbow     = 75f;  rElbow    = 75f
                lArmRoll   = -25f; rArmRoll  = 25f
            }
            PosePresets.ACTION -> {
                spinePitch = 12f;  spineYaw = -10f
                headPitch  = -6f;  headYaw  = 10f
                lArmPitch  = 45f;  rArmPitch = -40f
                lElbow     = 50f;  rElbow    = 30f
                lThighPitch = 55f;  rThighPitch = -35f
                lKnee       = -55f; rKnee       = -30f
            }
            else -> { /* STAND and unknown presets: zero baseline */ }
        }
        // Slider keys add on top of the preset; knee sliders subtract.
        spinePitch += jointAngles["spine_pitch"] ?: 0f
        spineYaw   += jointAngles["spine_yaw"]   ?: 0f
        headPitch  += jointAngles["head_pitch"]  ?: 0f
        headYaw    += jointAngles["head_yaw"]    ?: 0f
        lArmPitch  += jointAngles["l_arm_pitch"] ?: 0f
        lArmYaw    += jointAngles["l_arm_yaw"]   ?: 0f
        lElbow     += jointAngles["l_elbow"]     ?: 0f
        rArmPitch  += jointAngles["r_arm_pitch"] ?: 0f
        rArmYaw    += jointAngles["r_arm_yaw"]   ?: 0f
        rElbow     += jointAngles["r_elbow"]     ?: 0f
        lThighPitch += jointAngles["l_thigh_pitch"] ?: 0f
        lThighYaw   += jointAngles["l_thigh_yaw"]   ?: 0f
        rThighPitch += jointAngles["r_thigh_pitch"] ?: 0f
        rThighYaw   += jointAngles["r_thigh_yaw"]   ?: 0f
        // Humanoid preset knees are negative (sit uses -80), so a positive knee slider of 10 gives
        // -90 and bends the knee further.
        lKnee       -= jointAngles["l_knee"]        ?: 0f
        rKnee       -= jointAngles["r_knee"]        ?: 0f

        // Each joint is keyed by its VRM name, its twin name and any
        // further rig aliases, all sharing the same Euler triple.
        b.joint("head", "Head", headPitch, headYaw, 0f)
        // The chest takes half of the spine's pitch and yaw.
        b.joint("spine", "spine_01", spinePitch, spineYaw, 0f, "Spine")
        b.joint("chest", "spine_02", spinePitch * 0.5f, spineYaw * 0.5f, 0f, "Chest", "UpperChest")

        b.joint("leftUpperArm", "upperarm.l", lArmPitch, lArmYaw, lArmRoll, "LeftArm", "LeftUpperArm")
        b.joint("leftLowerArm", "lowerarm.l", lElbow, 0f, 0f, "LeftForeArm", "LeftLowerArm")
        b.joint("rightUpperArm", "upperarm.r", rArmPitch, rArmYaw, rArmRoll, "RightArm", "RightUpperArm")
        b.joint("rightLowerArm", "lowerarm.r", rElbow, 0f, 0f, "RightForeArm", "RightLowerArm")

        b.joint("leftUpperLeg", "thigh.l", lThighPitch, lThighYaw, 0f, "LeftUpLeg", "LeftUpperLeg", "LeftThigh")
        b.joint("leftLowerLeg", "calf.l", lKnee, 0f, 0f, "LeftLeg", "LeftLowerLeg", "LeftShin")
        b.joint("rightUpperLeg", "thigh.r", rThighPitch, rThighYaw, 0f, "RightUpLeg", "RightUpperLeg", "RightThigh")
        b.joint("rightLowerLeg", "calf.r", rKnee, 0f, 0f, "RightLeg", "RightLowerLeg", "RightShin")
    }

    /** Cat-curl bend scalar; currently always 0 (neutral). */
    fun catCurlBend(modelType: String, posePreset: String, jointAngles: Map<String, Float>): Float {
        return 0f
    }

    /** Builder accumulates per-bone Euler triples. [joint] registers one
     *  triple under several names at once; [addTo] adds onto existing
     *  entries so presets and sliders compose additively. */
    private class Builder {
        private val map = HashMap<String, FloatArray>(32)

        /** Register a joint under [vrm], [mixamo] (when non-empty) and
         *  every name in [extras], all sharing one array. */
        fun joint(
            vrm: String, mixamo: String?,
            pitch: Float, yaw: Float, roll: Float,
            vararg extras: String
        ) {
            val arr = floatArrayOf(pitch, yaw, roll)
            // The same array instance goes under every name, so a later addTo on any alias is seen
            // through all of them.
            map[vrm] = arr
            if (!mixamo.isNullOrEmpty()) map[mixamo] = arr
            for (e in extras) map[e] = arr
        }

        /**
         * axis must be 0, 1 or 2. Any other value throws ArrayIndexOutOfBoundsException.
         */
        fun addTo(name: String, axis: Int, delta: Float) {
            val cur = map[name]
            if (cur != null) cur[axis] += delta
            else { val arr = FloatArray(3); arr[axis] = delta; map[name] = arr }
        }

        /**
         * Returns the builder's own map, not a copy.
         */
        fun build(): Map<String, FloatArray> = map
    }
}
