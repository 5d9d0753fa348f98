/*
 * Stores joint rotation offsets in a flat string-to-float map, where each key is a bone name plus
 * an axis suffix; key builds that key, and offsetOf and withOffset read and write single entries,
 * with withOffset returning a new map instead of mutating. clearOffsets, hasOffsets,
 * toWorldOffsets and describe spot offset keys by the three suffixes alone, so other keys in the
 * same map pass through untouched or are skipped. toWorldOffsets then groups entries into per-bone
 * three-slot arrays, and describe renders them as sorted text.
 */
package com.ralvalor.paint.model

/**
 * 关节旋转偏移格式约定 + 工具函数。
 *
 * 键格式为 "<骨骼名>_<rx|ry|rz>"，值为该轴的偏移量。
 */
object JointOffsetSpec {
    /**
     * 骨骼分组：一个部位及其包含的骨骼集合。
     */
    data class BoneGroup(val label: String, val bones: List<String>)

    /**
     * The tail group's names are generated with a two-digit pad, giving tail_01 through tail_08.
     */
    val CAT_BONES: List<BoneGroup> = listOf(
        BoneGroup("脊柱 / 腰背",
            listOf("lumbar", "spine_01", "spine_02", "spine_03", "spine_04", "spine_05", "spine_06", "head")),
        BoneGroup("前肢", listOf(
            "scapula_L", "shoulder_L", "forearm_L", "elbow_L", "carpus_L", "toe_front_L",
            "scapula_R", "shoulder_R", "forearm_R", "elbow_R", "carpus_R", "toe_front_R")),
        BoneGroup("后肢", listOf(
            "hip_L", "knee_L", "hock_L", "meta_L", "toe_hind_L",
            "hip_R", "knee_R", "hock_R", "meta_R", "toe_hind_R")),
        BoneGroup("尾巴", (1..8).map { "tail_%02d".format(it) }),
        BoneGroup("耳", listOf("ear_L", "ear_tip_L", "ear_R", "ear_tip_R")),
    )

    /** 单轴旋转偏移的滑块范围（±20） */
    const val RANGE = 20f

    /**
     * Any axis other than 0 or 1, including negatives or 3, falls through to _rz; for example
     * key("hip_L", 0) gives "hip_L_rx".
     */
    fun key(bone: String, axis: Int): String = bone + when (axis) { 0 -> "_rx"; 1 -> "_ry"; else -> "_rz" }

    /** 读当前偏移，无则 0 */
    fun offsetOf(offsets: Map<String, Float>, bone: String, axis: Int = 1): Float =
        offsets[key(bone, axis)] ?: 0f

    /** 设某骨骼某轴偏移；0 则移除键，保持 map 干净；键本就不存在时返回原 map */
    fun withOffset(offsets: Map<String, Float>, bone: String, value: Float, axis: Int = 1): Map<String, Float> {
        val k = key(bone, axis)
        // A zero value is stored as an absent key, which offsetOf reads back as 0 anyway.
        return if (value == 0f) {
            // When there is nothing to remove, the same map instance comes back with no copy.
            if (!offsets.containsKey(k)) offsets else offsets - k
        } else {
            // Overwrites any previous value for this bone and axis.
            offsets + (k to value)
        }
    }

    /** 清空所有关节偏移，其余键保留 */
    fun clearOffsets(offsets: Map<String, Float>): Map<String, Float> =
        offsets.filterKeys { !it.endsWith("_rx") && !it.endsWith("_ry") && !it.endsWith("_rz") }

    /** 是否存在任何关节偏移键 */
    fun hasOffsets(offsets: Map<String, Float>): Boolean =
        offsets.keys.any { it.endsWith("_rx") || it.endsWith("_ry") || it.endsWith("_rz") }

    /**
     * 把键格式的偏移转成按骨骼汇总的数组：bone -> {rx, ry, rz}，各值除以 100。键格式是
     * "<骨骼名>_rx/ry/rz"（骨骼名含下划线，如 scapula_L），取末尾作轴、前段作骨骼名。
     */
    fun toWorldOffsets(offsets: Map<String, Float>): Map<String, FloatArray> {
        if (offsets.isEmpty()) return emptyMap()
        val out = HashMap<String, FloatArray>(offsets.size)
        for ((key, deg) in offsets) {
            val axis = when {
                key.endsWith("_rx") -> 0
                key.endsWith("_ry") -> 1
                key.endsWith("_rz") -> 2
                else -> continue
            }
            // Every recognised suffix is three characters long, so cutting three keeps underscores
            // inside the bone name: "scapula_L_ry" gives "scapula_L".
            val bone = key.substring(0, key.length - 3)
            // The slot for the axis gets the value divided by 100, so a stored 12 becomes 0.12 in
            // slot 1.
            out.getOrPut(bone) { FloatArray(3) }[axis] += deg / 100f
        }
        return out
    }

    /**
     * 把键格式的偏移转成可复制的多行文本。
     * 形似 "lumbar ry=12.0\nspine_01 ry=-5.5"，按键排序。
     */
    fun describe(offsets: Map<String, Float>): String =
        offsets.entries
            .filter { it.key.endsWith("_rx") || it.key.endsWith("_ry") || it.key.endsWith("_rz") }
            .sortedBy { it.key }
            .joinToString("\n") { "${it.key.substringBeforeLast('_')} ${it.key.takeLast(2)}=${it.value}" }
}
