/*
 * Extension functions on PaintViewModel that turn a layer's Model3DState into a mesh. The mesh is
 * either a skinned glTF/VRM/PMX model posed through its skeleton or a static procedural or OBJ
 * mesh. The same functions handle gestures, pose undo/redo and baking into native layer pixels.
 * Every edit goes through update3DState, which records the state in active3DLayers and renders a
 * live preview via getInteractiveDeformed, reusing one deform buffer per layer. Committing,
 * rasterizing and outline extraction instead use getMeshForState, backed by the byte-budgeted LRU
 * deformCache, and stamp the rendered bitmap through RalvalorCoreBridge. Module-level caches are
 * shared across all layers and threads, so each is concurrent or lock-guarded.
 */
package com.ralvalor.paint.core

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.ralvalor.paint.R
import com.ralvalor.paint.model.BuiltinModel3D
import com.ralvalor.paint.model.DeformBuffer
import com.ralvalor.paint.model.GlbParser
import com.ralvalor.paint.model.Interaction3DMode
import com.ralvalor.paint.model.JointOffsetSpec
import com.ralvalor.paint.model.Mesh3D
import com.ralvalor.paint.model.Model3DState
import com.ralvalor.paint.model.PmxParser
import com.ralvalor.paint.model.PosePresets
import com.ralvalor.paint.model.RenderMode3D
import com.ralvalor.paint.model.Skeleton3D
import com.ralvalor.paint.model.SkinnedMesh3D
import com.ralvalor.paint.model.withRestOffsets
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Static meshes, keyed either by "type#preset#jointSig" from buildStaticMesh or by the bare
 * modelType when an OBJ is imported; cleared wholesale once it holds more than 24 entries in
 * buildStaticMesh.
 */
private val meshCache = ConcurrentHashMap<String, Mesh3D>()

/** 骨骼蒙皮动画模型缓存，独立于静态 [meshCache]，避免互相污染。 */
private val skinnedModelCache = ConcurrentHashMap<String, SkinnedMesh3D>()

/**
 * Budget is counted in floats (positions plus normals), so 2,000,000 floats at 4 bytes each is
 * about 8 MB.
 */
private const val DEFORM_CACHE_FLOAT_BUDGET = 2_000_000L // 约 8MB 上限，超出即 LRU 踢旧
/**
 * Running float total of every mesh held in deformCache; read and written only under
 * deformCacheLock so it stays equal to the sum of the entries.
 */
private var deformCacheFloats = 0L

/**
 * The third constructor argument true puts the map in access order, so a get moves an entry to the
 * tail and iteration starts at the least recently used entry, which the eviction loop in
 * getDeformedForState relies on.
 */
private val deformCache = object : LinkedHashMap<DeformKey, Deformed3D>(8, 0.75f, true) {}
/**
 * Guards deformCache and deformCacheFloats together; even lookups need it because an access-order
 * get reorders the map.
 */
private val deformCacheLock = Any()

/**
 * 骨骼可变形模型的逐图层缓冲，按 layerId 索引。
 *
 * [getInteractiveDeformed] 用此表保存每个图层的输入状态、输出结果与变形缓冲：
 * 状态未变即原样复用，状态一变写入本图层缓冲并覆写槽。每层仅一槽。
 */
private class InteractiveSlot {
    // Last state deformed for this layer; compared with == against the incoming state to decide
    // reuse.
    var state: Model3DState? = null
    // Result returned unchanged while the state stays equal.
    var result: Deformed3D? = null
    // Sized by vertex and joint count; replaced when the model's vertex count changes.
    var buffer: DeformBuffer? = null
}

/**
 * One slot per layerId; the whole map is cleared once it passes 16 layers, and rasterize3DLayer
 * removes a single layer's slot.
 */
private val interactiveSlots = ConcurrentHashMap<Long, InteractiveSlot>()

/**
 * 给 [base] 套上按偏移签名缓存的 rest-rebind 骨架+蒙皮网格（不每次新建 Skeleton3D）；
 * 无骨骼则原样返回。网格被共享，不做几何拷贝。
 */
private val restRebindCache = object : LinkedHashMap<String, SkinnedMesh3D>(8, 0.75f, true) {}

/**
 * The key joins the identity hash of the parsed model with the sorted offset entries. The same
 * model instance and the same offsets therefore hit the same rebound mesh, whatever order the map
 * iterates in. Lookup and insert take the lock separately, so two threads may build the same
 * entry, and the later write wins.
 */
private fun withRestRebindCache(
    base: SkinnedMesh3D, worldOffsets: Map<String, FloatArray>, raw: Map<String, Float>
): SkinnedMesh3D {
    val skel = base.skeleton ?: return base
    // Example: raw {"b"=1.0, "a"=2.0} gives "a=2.0,b=1.0".
    val sig = raw.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }
    val key = "${System.identityHashCode(base)}|$sig"
    synchronized(restRebindCache) { restRebindCache[key] }?.let { return it }
    // Only the joints change; humanoidMapping is carried over from the original skeleton.
    val skeleton = Skeleton3D(skel.withRestOffsets(worldOffsets).joints, skel.humanoidMapping)
    return SkinnedMesh3D(base.baseMesh, skeleton, base.jointIndices, base.jointWeights)
        .also {
            synchronized(restRebindCache) {
                // Cleared wholesale rather than evicted once more than 8 entries exist.
                if (restRebindCache.size > 8) restRebindCache.clear()
                restRebindCache[key] = it
            }
        }
}

/**
 * Resolves the skinned model for a state, or null when the type has none or parsing fails; callers
 * then fall back to a static mesh. Builtin ids are matched case-insensitively, but the cache key
 * is the exact modelType. A cache hit returns the stored model as is.
 */
fun PaintViewModel.getSkinnedModelForState(state: Model3DState): SkinnedMesh3D? {
    val modelType = state.modelType
    skinnedModelCache[modelType]?.let { return@getSkinnedModelForState it }
    val lower = modelType.lowercase()
    val parsed: SkinnedMesh3D? = when {
        // Both mannequin ids and the sitting body share the boy asset.
        lower == "boy" || lower == BuiltinModel3D.ANIME_BOY.id
            || lower == BuiltinModel3D.BODY_MANNEQUIN.id || lower == BuiltinModel3D.BODY_SIT.id ->
            try {
                appContext.assets.open("3d_models/anime_boy.glb").use { GlbParser.parse(it) }
            } catch (e: Exception) {
                android.util.Log.e("RP_3D", "Failed to load anime_boy.glb from assets", e)
                null
            }
        lower == "girl" || lower == BuiltinModel3D.ANIME_GIRL.id ->
            try {
                appContext.assets.open("3d_models/anime_girl.glb").use { GlbParser.parse(it) }
            } catch (e: Exception) {
                android.util.Log.e("RP_3D", "Failed to load anime_girl.glb from assets", e)
                null
            }
        lower == "cat" || lower == BuiltinModel3D.CAT.id ->
            try {
                appContext.assets.open("3d_models/anime_cat.glb").use { GlbParser.parse(it) }
            } catch (e: Exception) {
                android.util.Log.e("RP_3D", "Failed to load anime_cat.glb from assets", e)
                null
            }
        // Imported models use a "file:" path or a "uri:" content URI. The parser is picked by the
        // case-insensitive suffix of modelType, and any other suffix, such as .obj, yields null so
        // buildStaticMesh handles it. A missing file gives a null stream and therefore a null
        // result.
        modelType.startsWith("file:") || modelType.startsWith("uri:") -> {
            try {
                val stream: java.io.InputStream? = if (modelType.startsWith("file:")) {
                    val path = modelType.substring("file:".length)
                    val f = java.io.File(path)
                    if (f.exists()) f.inputStream() else null
                } else {
                    val uriStr = modelType.substring("uri:".length)
                    appContext.contentResolver.openInputStream(Uri.parse(uriStr))
                }
                stream?.use {
                    when {
                        modelType.endsWith(".glb", true) || modelType.endsWith(".vrm", true) ->
                            GlbParser.parse(it)
                        modelType.endsWith(".pmx", true) -> PmxParser.parse(it)
                        else -> null
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("RP_3D", "Failed to parse imported skinned model from: $modelType", e)
                null
            }
        }
        else -> null
    }
    if (parsed != null) {
        // Cleared wholesale once more than 20 models are held; the cache always stores the model
        // without rest offsets.
        if (skinnedModelCache.size > 20) skinnedModelCache.clear()
        skinnedModelCache[modelType] = parsed
    }
    // 每关节静止位姿偏移：非空时套用缓存的 rest-rebind 骨架。
    val raw = state.jointRestOffsets
    // Non-empty rest offsets are converted to world offsets and applied on a rebound copy, leaving
    // the cached model untouched.
    return if (parsed != null && raw.isNotEmpty()) {
        withRestRebindCache(parsed, JointOffsetSpec.toWorldOffsets(raw), raw)
    } else parsed
}

/** 取当前状态对应蒙皮模型的骨架；无模型时为 null。 */
fun PaintViewModel.skeletonForState(state: Model3DState): Skeleton3D? {
    // Goes through getSkinnedModelForState, so it also applies rest-offset rebinding and shares
    // its cache.
    val skinned = getSkinnedModelForState(state)
    skinned?.let { return@skeletonForState it.skeleton }
    return null
}

/**
 * Three outcomes. A skinned model with a skeleton and joint weights is posed through
 * createDeformedMesh. A skinned model without them returns its base mesh unposed. No skinned model
 * falls back to buildStaticMesh. When buffer is non-null, the returned joints array may be the
 * buffer's own, so results from a shared buffer must not be cached.
 */
fun PaintViewModel.deformState(state: Model3DState, buffer: DeformBuffer?): Deformed3D {
    val skinned = getSkinnedModelForState(state)
    val baseSkeleton: Skeleton3D? = skinned?.skeleton
    if (skinned != null && baseSkeleton != null &&
        skinned.jointIndices != null &&
        skinned.jointWeights != null
    ) {
        // Euler angles, ground shift, curl and translations are all derived from the same model
        // type, preset and jointAngles.
        val eulerMap = PosePresets.buildEulerMap(state.modelType, state.posePreset, state.jointAngles)
        val groundShift = PosePresets.groundShiftForPreset(skinned, state.modelType, state.posePreset) // rest 落点对齐
        val curlBend = PosePresets.catCurlBend(state.modelType, state.posePreset, state.jointAngles) // 猫爪子/尾巴蜷曲强度
        val posOffsets = PosePresets.buildTranslations(state.modelType, state.posePreset, state.jointAngles) // 每关节独立平移
        // 复用逐图层关节世界坐标缓冲（每关节 3 个分量），不够大时新建。
        val outWJoints = if (buffer != null && buffer.worldJoints.size >= baseSkeleton.count * 3) buffer.worldJoints
                         else FloatArray(baseSkeleton.count * 3)
        val deformedMesh = skinned.createDeformedMesh(
            eulerMap, outWJoints, buffer, groundShiftY = groundShift,
            spineBend = curlBend, jointTranslations = posOffsets
        )
        return Deformed3D(deformedMesh, baseSkeleton, outWJoints)
    }
    // 无骨骼权重：直接用模型自带网格。
    if (skinned != null) return Deformed3D(skinned.baseMesh, baseSkeleton, null)
    return Deformed3D(buildStaticMesh(state), null, null)
}

/** 按状态取变形结果，带 LRU 缓存。 */
fun PaintViewModel.getDeformedForState(state: Model3DState): Deformed3D {
    // 缓存 key 含每关节静止位姿偏移，偏移不同则不复用；无偏移时签名为空。
    val restSig = if (state.jointRestOffsets.isEmpty()) ""
        else state.jointRestOffsets.entries.sortedBy { it.key }
            .joinToString(",") { "${it.key}=${it.value}" }
    // Example of restSig: offsets {"y"=1.5, "x"=0.2} give "x=0.2,y=1.5", so equal offsets in any
    // map order share an entry.
    val key = DeformKey(state.modelType, state.posePreset, state.jointAngles, restSig)
    // Read under the lock because an access-order get mutates the map.
    synchronized(deformCacheLock) { deformCache[key] }?.let { return it }
    val deformed = deformState(state, null) // 无共享缓冲 → 结果独立，可安全入缓存
    synchronized(deformCacheLock) {
        // Another thread may have inserted the same key while deforming outside the lock; skipping
        // it keeps the float total from counting one mesh twice.
        if (!deformCache.containsKey(key)) {
            deformCache[key] = deformed
            deformCacheFloats += deformed.mesh.positions.size + deformed.mesh.normals.size
            // 按总内存上限 LRU 淘汰最旧项，防止高顶点骨骼模型常驻内存。
            val it = deformCache.entries.iterator()
            // Walks from the least recently used entry, skipping the new one, until the total
            // fits. Example: 1,900,000 held plus a mesh of 60,000 positions and 60,000 normals
            // gives 2,020,000, so old entries are dropped until at most 2,000,000 remain. If only
            // the new entry is left, it stays over budget.
            while (deformCacheFloats > DEFORM_CACHE_FLOAT_BUDGET && it.hasNext()) {
                val e = it.next()
                if (e.key == key) continue
                deformCacheFloats -= e.value.mesh.positions.size + e.value.mesh.normals.size
                it.remove()
            }
        }
    }
    return deformed
}

/**
 * 交互帧用：按图层保存上一次的状态与结果，状态未变时原样复用，变了才重算。
 * 用于拖姿势等高频交互；重算时写入本图层预分配的变形缓冲。
 */
fun PaintViewModel.getInteractiveDeformed(state: Model3DState): Deformed3D {
    // Clearing drops every layer's buffer and result, not just the oldest.
    if (interactiveSlots.size > 16) interactiveSlots.clear()
    val slot = interactiveSlots.getOrPut(state.layerId) { InteractiveSlot() }
    val prevState = slot.state
    val prevResult = slot.result
    // Equality covers every field of the state, including view fields such as rotY and zoom, so
    // any change to them also leads to a recompute.
    if (prevState != null && prevResult != null && prevState == state) {
        return prevResult
    }
    // 冷路径：仅姿势/模型变化时执行（稳态不触达）。
    val skinned = getSkinnedModelForState(state)
    // Zero vertices means no skinned model, which leaves the slot without a buffer.
    val vc = skinned?.baseMesh?.vertexCount ?: 0
    val jc = skinned?.skeleton?.count ?: 0
    var db = slot.buffer
    // Only a vertex-count change reallocates; a joint-count mismatch is absorbed by deformState
    // allocating its own joints array.
    if (db == null || db.vertexCount != vc) {
        db = if (vc > 0) DeformBuffer(vc, jc) else null
        slot.buffer = db
    }
    // The result can hold arrays from the slot buffer, which the next recompute for this layer
    // overwrites.
    val deformed = deformState(state, db)
    slot.state = state
    slot.result = deformed
    return deformed
}

/**
 * Uses the LRU path with no shared buffer, so the returned mesh is independent of interactive
 * frames.
 */
fun PaintViewModel.getMeshForState(state: Model3DState): Mesh3D =
    getDeformedForState(state).mesh

/**
 * Parses the model on the IO dispatcher so later frames find it in skinnedModelCache. It returns
 * early when the bare modelType is already cached, which is the case after an import seeds either
 * cache. Failures are only logged.
 */
fun PaintViewModel.prewarm3DModel(state: Model3DState) {
    val key = state.modelType
    if (skinnedModelCache.containsKey(key) || meshCache.containsKey(key)) return
    viewModelScope.launch(Dispatchers.IO) {
        try {
            getSkinnedModelForState(state)
        } catch (e: Exception) {
            android.util.Log.w("RP_3D", "Prewarm 3D model failed: $key", e)
        }
    }
}

/**
 * Builds or fetches a non-skinned mesh. Builtin ids map to procedural builders. Other types are
 * read as OBJ from a "file:" path or "uri:" content URI, and a 1.8 cube is the fallback for
 * missing or unreadable input. Example key: "cube#stand#a:1.0,b:2.0", using colons where the
 * deform key uses "=".
 */
private fun PaintViewModel.buildStaticMesh(state: Model3DState): Mesh3D {
    // 缓存 key 含模型、姿势与关节角度。
    val jointSig = if (state.jointAngles.isEmpty()) ""
        else state.jointAngles.entries.sortedBy { it.key }.joinToString(",") { "${it.key}:${it.value}" }
    val cacheKey = "${state.modelType}#${state.posePreset}#$jointSig"
    meshCache[cacheKey]?.let { return@buildStaticMesh it }
    val builtin = BuiltinModel3D.fromId(state.modelType)
    val mesh = when (builtin) {
        BuiltinModel3D.ANIME_BOY -> Mesh3D.createAnimeMannequin(
            isGirl = false,
            posePreset = state.posePreset,
            jointAngles = state.jointAngles
        )
        BuiltinModel3D.ANIME_GIRL -> Mesh3D.createAnimeMannequin(
            isGirl = true,
            posePreset = state.posePreset,
            jointAngles = state.jointAngles
        )
        BuiltinModel3D.CAT -> Mesh3D.createCatModel(state.posePreset, state.jointAngles)
        BuiltinModel3D.BODY_MANNEQUIN -> Mesh3D.createAnimeMannequin(
            isGirl = false,
            posePreset = state.posePreset,
            jointAngles = state.jointAngles
        )
        // The preset is forced to "sit", although the cache key still carries state.posePreset.
        BuiltinModel3D.BODY_SIT -> Mesh3D.createAnimeMannequin(
            isGirl = false,
            posePreset = "sit",
            jointAngles = state.jointAngles
        )
        BuiltinModel3D.HEAD_MANNEQUIN -> {
            var loaded: Mesh3D? = null
            try {
                appContext.assets.open("3d_models/head_planar.glb").use {
                    // Only the base mesh of the glb is kept; skinning data is dropped.
                    loaded = GlbParser.parse(it).baseMesh
                }
            } catch (e: Exception) {
                // 资源缺失或解析失败时退回程序化头模
            }
            // A missing asset or a parse failure leaves loaded null, so the procedural head is
            // used.
            loaded ?: Mesh3D.createHeadMannequin()
        }
        BuiltinModel3D.CUBE -> Mesh3D.createCube(1.8f)
        BuiltinModel3D.SPHERE -> Mesh3D.createSphere(1.2f, 18, 24)
        BuiltinModel3D.CYLINDER -> Mesh3D.createCylinder(1f, 2f, 24)
        null -> {
            val modelType = state.modelType
            when {
                modelType.startsWith("file:") -> {
                    val path = modelType.substring("file:".length)
                    val f = java.io.File(path)
                    if (f.exists()) {
                        try {
                            f.inputStream().use { input ->
                                Mesh3D.parseObj(BufferedReader(InputStreamReader(input)))
                            }
                        } catch (e: Exception) {
                            android.util.Log.e("RP_3D", "Failed to parse OBJ from file: $modelType", e)
                            Mesh3D.createCube(1.8f)
                        }
                    } else {
                        Mesh3D.createCube(1.8f)
                    }
                }
                modelType.startsWith("uri:") -> {
                    val uriStr = modelType.substring("uri:".length)
                    try {
                        appContext.contentResolver.openInputStream(Uri.parse(uriStr))?.use { input ->
                            Mesh3D.parseObj(BufferedReader(InputStreamReader(input)))
                        } ?: Mesh3D.createCube(1.8f)
                    } catch (e: Exception) {
                        android.util.Log.e("RP_3D", "Failed to parse OBJ from uri: $modelType", e)
                        Mesh3D.createCube(1.8f)
                    }
                }
                else -> Mesh3D.createCube(1.8f)
            }
        }
    }
    // Cleared wholesale once more than 24 meshes are held.
    if (meshCache.size > 24) meshCache.clear()
    meshCache[cacheKey] = mesh
    return mesh
}

fun PaintViewModel.push3DUndoState(state: Model3DState) {
    // Newest first, capped at 30 states; any new undoable action empties the redo stack.
    undo3DStack = (listOf(state) + undo3DStack).take(30)
    redo3DStack = emptyList()
}

/**
 * Moves the current state onto redo and applies the newest undo state through update3DState, which
 * re-renders the preview. Returns false without changes when either stack entry or the current 3D
 * state is missing.
 */
fun PaintViewModel.undo3D(): Boolean {
    val prev = undo3DStack.firstOrNull() ?: return false
    val current = currentLayer3DState ?: return false
    undo3DStack = undo3DStack.drop(1)
    redo3DStack = listOf(current) + redo3DStack
    update3DState(prev)
    if (undoToastEnabled) showActionToast(R.string.toast_undo_3d_pose, R.drawable.ic_undo)
    return true
}

/**
 * Mirror of undo3D: the current state goes back onto undo before the redo state is applied.
 */
fun PaintViewModel.redo3D(): Boolean {
    val next = redo3DStack.firstOrNull() ?: return false
    val current = currentLayer3DState ?: return false
    redo3DStack = redo3DStack.drop(1)
    undo3DStack = listOf(current) + undo3DStack
    update3DState(next)
    if (undoToastEnabled) showActionToast(R.string.toast_redo_3d_pose, R.drawable.ic_redo)
    return true
}

/**
 * Pushes undo first, then clears all joint angles so the preset starts unmodified.
 */
fun PaintViewModel.set3DPosePreset(preset: String) {
    val cur = currentLayer3DState ?: return
    push3DUndoState(cur)
    update3DState(cur.copy(posePreset = preset, jointAngles = emptyMap()))
}

/**
 * No undo entry is pushed here. A magnitude under 0.01 removes the key, so a near-zero joint
 * leaves the cache signatures equal to the unposed ones; for example, 0.004 is dropped.
 */
fun PaintViewModel.set3DJointAngle(jointKey: String, angle: Float) {
    val cur = currentLayer3DState ?: return
    val angles = cur.jointAngles.toMutableMap()
    if (kotlin.math.abs(angle) < 0.01f) angles.remove(jointKey) else angles[jointKey] = angle
    update3DState(cur.copy(jointAngles = angles))
}

fun PaintViewModel.reset3DJointAngles() {
    val cur = currentLayer3DState ?: return
    push3DUndoState(cur)
    update3DState(cur.copy(jointAngles = emptyMap()))
}

/**
 * The new state is attached to whatever layer is current after syncLayersFromNative, in the first
 * block given to runCore, while addLayer runs in the second. The default view values match
 * reset3DView.
 */
fun PaintViewModel.create3DLayer(
    builtin: BuiltinModel3D = BuiltinModel3D.ANIME_BOY,
    customName: String? = null
) {
    val name = customName ?: getString(R.string.layer_3d_tag) + " (${builtin.displayNameRes})"
    clearLayerSelection()
    runCore(false, {
        syncLayersFromNative()
        val idx = currentLayerIndex
        layers.getOrNull(idx)?.let { layer ->
            val state = Model3DState(
                layerId = layer.id,
                modelType = builtin.id,
                rotX = 18f,
                rotY = -35f,
                rotZ = 0f,
                panX = 0f,
                panY = 0f,
                zoom = 1f,
                lightYaw = 45f,
                lightPitch = 35f,
                renderMode = RenderMode3D.CLAY
            )
            update3DState(state)
            // The native pixels are cleared so only the 3D render shows until commit.
            ensure3DLayerClearedInCore(layer.id)
            // Loading starts in the background before the first gesture needs it.
            prewarm3DModel(state)
            // 新建图层后清空上一次留下的关节选择。
            active3DSelectedJointName = null
            showActionToast(R.string.toast_3d_layer_created, R.drawable.ic_eye)
        }
    }, {
        RalvalorCoreBridge.addLayer(name)
    })
}

/**
 * 从文件 URI 新建 3D 图层：先复制到内部存储并解析模型，再挂成可编辑的 3D 图层。
 */
fun PaintViewModel.create3DLayerFromFile(uri: Uri, fileName: String) {
    // Only one of .glb, .vrm, .pmx or .obj at the end is stripped, case-insensitively.
    val baseName = fileName.replace(Regex("\\.(glb|vrm|pmx|obj)$", RegexOption.IGNORE_CASE), "")
    val layerName = "${getString(R.string.layer_3d_tag)} ($baseName)"

    val modelDir = java.io.File(appContext.filesDir, "3d_models")
    modelDir.mkdirs()
    // File(...).name keeps only the last path segment; the millisecond timestamp keeps repeated
    // imports of one name apart.
    val storedName = java.io.File(fileName).name
    val internalFile = java.io.File(modelDir, "model_${System.currentTimeMillis()}_${storedName}")

    // A copy failure is only logged; the code then falls back to reading the URI directly.
    try {
        appContext.contentResolver.openInputStream(uri)?.use { input ->
            java.io.FileOutputStream(internalFile).use { output ->
                input.copyTo(output)
            }
        }
    } catch (e: Exception) {
        android.util.Log.e("RP_3D", "Failed to cache 3D model file to app internal storage", e)
    }

    // An empty or missing copy keeps the "uri:" form, so later reloads go through the content
    // resolver.
    val modelType = if (internalFile.exists() && internalFile.length() > 0) {
        "file:${internalFile.absolutePath}"
    } else {
        "uri:$uri"
    }

    // Parses eagerly and seeds the caches under modelType, so the first frame needs no parse. A
    // parse exception returns before any layer is created, while a null stream skips parsing but
    // still creates the layer.
    try {
        val stream = if (internalFile.exists() && internalFile.length() > 0) {
            internalFile.inputStream()
        } else {
            appContext.contentResolver.openInputStream(uri)
        }
        stream?.use { input ->
            val nameLower = fileName.lowercase()
            // Format is chosen from fileName here, whereas reloads choose it from the suffix of
            // modelType.
            if (nameLower.endsWith(".glb") || nameLower.endsWith(".vrm")) {
                skinnedModelCache[modelType] = GlbParser.parse(input)
            } else if (nameLower.endsWith(".pmx")) {
                skinnedModelCache[modelType] = PmxParser.parse(input)
            } else {
                // Anything that is not glb, vrm or pmx is parsed as OBJ.
                meshCache[modelType] = Mesh3D.parseObj(BufferedReader(InputStreamReader(input)))
            }
        }
    } catch (e: Exception) {
        android.util.Log.e("RP_3D", "Failed to parse imported 3D model file", e)
        return
    }

    clearLayerSelection()
    runCore(false, {
        syncLayersFromNative()
        val idx = currentLayerIndex
        layers.getOrNull(idx)?.let { layer ->
            val state = Model3DState(
                layerId = layer.id,
                modelType = modelType,
                rotX = 15f,
                rotY = -30f,
                zoom = 1f,
                renderMode = RenderMode3D.CLAY
            )
            update3DState(state)
            ensure3DLayerClearedInCore(layer.id)
            // 新建图层后清空上一次留下的关节选择。
            active3DSelectedJointName = null
            showActionToast(R.string.toast_3d_layer_created, R.drawable.ic_eye)
        }
    }, {
        RalvalorCoreBridge.addLayer(layerName)
    })
}

/**
 * OBJ files go through the same import path, where the extension selects the parser.
 */
fun PaintViewModel.create3DLayerFromObj(uri: Uri, fileName: String) {
    create3DLayerFromFile(uri, fileName)
}

/**
 * 清空 3D 图层在原生侧对应图层的像素。
 */
fun PaintViewModel.ensure3DLayerClearedInCore(layerId: Long) {
    val idx = layers.indexOfFirst { it.id == layerId }
    if (idx < 0) return
    runCore(true, { notifyLayerChanged(false) }, {
        RalvalorCoreBridge.clearLayer(idx)
    })
}

/**
 * Maps a drag delta in pixels onto the current layer's state according to the interaction mode;
 * every change goes through update3DState. Rotation and lighting use 0.45 degrees per pixel, so a
 * 100 px drag turns 45 degrees. rotY wraps with %, which keeps the sign, while rotX stays within
 * ±89.
 */
fun PaintViewModel.handle3DGesture(deltaX: Float, deltaY: Float) {
    val layer = currentLayer3DState ?: return
    when (active3DInteractionMode) {
        Interaction3DMode.ROTATE -> {
            update3DState(layer.copy(rotY = (layer.rotY + deltaX * 0.45f) % 360f, rotX = (layer.rotX + deltaY * 0.45f).coerceIn(-89f, 89f)))
        }
        Interaction3DMode.PAN -> {
            // Pan speed is inverse to zoom, with a floor of 0.1. Example: zoom 2 gives 0.00175
            // units per pixel, and screen-down drags lower panY.
            val sensitivity = 0.0035f / layer.zoom.coerceAtLeast(0.1f)
            update3DState(layer.copy(
                panX = (layer.panX + deltaX * sensitivity).coerceIn(-5f, 5f),
                panY = (layer.panY - deltaY * sensitivity).coerceIn(-5f, 5f)
            ))
        }
        Interaction3DMode.LIGHT -> {
            update3DState(layer.copy(
                lightYaw = (layer.lightYaw + deltaX * 0.45f).coerceIn(-120f, 120f),
                lightPitch = (layer.lightPitch - deltaY * 0.45f).coerceIn(-75f, 75f)
            ))
        }
        // Bone mode edits the selected joint. It falls back to view rotation when no joint is
        // selected or the name is not in the skeleton.
        Interaction3DMode.BONE -> {
            val jointName = active3DSelectedJointName
            val jointAngles = layer.jointAngles
            android.util.Log.d("RP_3D_EDIT", "boneDrag joint=$jointName editMode=$jointPositionEditMode dx=$deltaX dy=$deltaY offsets=${currentLayer3DState?.jointRestOffsets}")
            // A cache hit through getSkinnedModelForState, so lookup per move stays cheap once the
            // model is loaded.
            val skeleton = if (jointName != null) skeletonForState(layer) else null
            val jointIdx = if (jointName != null && skeleton != null) {
                skeleton.joints.indexOfFirst { it.name == jointName }
            } else {
                -1
            }

            if (jointName != null && jointIdx >= 0) {
                if (jointPositionEditMode) {
                    // 位置编辑：把拖动映射到关节静止位置偏移。屏幕右 = +X；上拖即 +Y。
                    val kx = JointOffsetSpec.key(jointName, 0)
                    val ky = JointOffsetSpec.key(jointName, 1)
                    val curX = layer.jointRestOffsets[kx] ?: 0f
                    val curY = layer.jointRestOffsets[ky] ?: 0f
                    // 0.03 units per pixel, clamped to ±20.
                    val nextX = (curX + deltaX * 0.03f).coerceIn(-20f, 20f)
                    val nextY = (curY - deltaY * 0.03f).coerceIn(-20f, 20f)
                    android.util.Log.d("RP_3D_EDIT", "apply nextX=$nextX nextY=$nextY (cur $curX,$curY)")
                    // Example: an offset already at 20 that is dragged further changes by under
                    // 0.01, so no state update or re-render happens.
                    if (kotlin.math.abs(nextX - curX) < 0.01f && kotlin.math.abs(nextY - curY) < 0.01f) return
                    // Both axes are written in turn onto one offsets map before a single update.
                    val offsets = JointOffsetSpec.withOffset(layer.jointRestOffsets, jointName, nextX, 0)
                    update3DState(layer.copy(jointRestOffsets = JointOffsetSpec.withOffset(offsets, jointName, nextY, 1)))
                } else {
                    // 锁定单轴：0 = 纵向拖动改俯仰，其余 = 横向拖动改偏航。
                    val boneAxis = active3DBoneAxis
                    if (boneAxis >= 0) {
                        val pitchKey = "${jointName}_p"
                        val yawKey = "${jointName}_y"
                        val anglesMap = layer.jointAngles.toMutableMap()
                        if (boneAxis == 0) {
                            val currentPitch = layer.jointAngles[pitchKey] ?: 0f
                            // skeleton is non-null here because jointIdx >= 0 requires it; 0.6
                            // degrees per pixel with pitch clamped to ±150.
                            val nextPitch = (currentPitch + deltaY * 0.6f * skeleton!!.dragPitchSign(jointIdx)).coerceIn(-150f, 150f)
                            if (kotlin.math.abs(nextPitch - currentPitch) < 0.01f) return
                            anglesMap[pitchKey] = nextPitch
                        } else {
                            val currentYaw = layer.jointAngles[yawKey] ?: 0f
                            // Yaw wraps with % instead of clamping.
                            val nextYaw = (currentYaw + deltaX * 0.6f) % 360f
                            if (kotlin.math.abs(nextYaw - currentYaw) < 0.01f) return
                            anglesMap[yawKey] = nextYaw
                        }
                        update3DState(layer.copy(jointAngles = anglesMap))
                        return
                    }
                    // 拖骨头：纵向拖动改俯仰，横向拖动按骨骼的摆动轴改偏航或翻滚。
                    val pitchSign = skeleton!!.dragPitchSign(jointIdx)
                    val swingAxis = skeleton.dragSwingAxis(jointIdx)
                    val swingSign = skeleton.dragSwingSign(jointIdx)

                    val pitchKey = "${jointName}_p"
                    // A swing axis of 2 drives the roll key; any other axis drives yaw.
                    val swingKey = if (swingAxis == 2) "${jointName}_r" else "${jointName}_y"
                    val currentPitch = jointAngles[pitchKey] ?: 0f
                    val currentSwing = jointAngles[swingKey] ?: 0f
                    val nextPitch = (currentPitch + deltaY * 0.6f * pitchSign).coerceIn(-150f, 150f)
                    val nextSwing = (currentSwing + deltaX * 0.6f * swingSign) % 360f
                    // Both axes must be below 0.01 change to skip the update.
                    if (kotlin.math.abs(nextPitch - currentPitch) < 0.01f && kotlin.math.abs(nextSwing - currentSwing) < 0.01f) return
                    val anglesMap = layer.jointAngles.toMutableMap()
                    anglesMap[pitchKey] = nextPitch
                    anglesMap[swingKey] = nextSwing
                    update3DState(layer.copy(jointAngles = anglesMap))
                }
            } else {
                // Same mapping as ROTATE mode.
                update3DState(layer.copy(
                    rotY = (layer.rotY + deltaX * 0.45f) % 360f,
                    rotX = (layer.rotX + deltaY * 0.45f).coerceIn(-89f, 89f)
                ))
            }
        }
    }
}

fun PaintViewModel.zoom3DModel(scaleRatio: Float) {
    val layer = currentLayer3DState ?: return
    // Multiplicative zoom within 0.1 to 10; for example, 1.0 with a pinch ratio of 1.5 gives 1.5.
    update3DState(layer.copy(zoom = (layer.zoom * scaleRatio).coerceIn(0.1f, 10f)))
}

fun PaintViewModel.reset3DZoom() {
    val layer = currentLayer3DState ?: return
    update3DState(layer.copy(zoom = 1f))
}

/**
 * Stores the state in active3DLayers and renders the preview synchronously on the calling thread
 * through the interactive per-layer path at document size, with a minimum of 1. The preview
 * becomes null if the renderer returns null.
 */
fun PaintViewModel.update3DState(updated: Model3DState) {
    active3DLayers = active3DLayers + (updated.layerId to updated)
    live3DPreviewBitmap = gl3dRenderer.renderToBitmap(
        getInteractiveDeformed(updated).mesh, updated, docWidth.coerceAtLeast(1), docHeight.coerceAtLeast(1)
    )
    // 直接通知当前画布重绘。
    com.ralvalor.paint.ui.painting.canvas.CanvasTouchView.activeTouchView?.postInvalidate()
}

fun PaintViewModel.reset3DView() {
    val layer = currentLayer3DState ?: return
    // Same defaults as create3DLayer; pose and joints are kept.
    update3DState(layer.copy(rotX = 18f, rotY = -35f, rotZ = 0f, panX = 0f, panY = 0f, zoom = 1f, lightYaw = 45f, lightPitch = 35f))
}

fun PaintViewModel.set3DRenderMode(mode: RenderMode3D) {
    val layer = currentLayer3DState ?: return
    update3DState(layer.copy(renderMode = mode))
}

/**
 * Renders the active 3D layer and stores result into its core layer pixels.
 */
fun PaintViewModel.commit3DLayerPixels(layerId: Long) {
    val state = active3DLayers[layerId] ?: return
    val idx = layers.indexOfFirst { it.id == layerId }
    if (idx < 0) return

    viewModelScope.launch(Dispatchers.Default) {
        // 取当前姿势的网格并离屏渲染成文档尺寸的位图。
        val mesh = getMeshForState(state)
        val targetWidth = docWidth.coerceAtLeast(1)
        val targetHeight = docHeight.coerceAtLeast(1)
        val bitmap = gl3dRenderer.renderToBitmap(
            mesh = mesh,
            state = state,
            width = targetWidth,
            height = targetHeight
        ) ?: return@launch
        val fixedBitmap = ImageImportHelper.swapRedAndBlueForStamp(bitmap)
        runCore(true, { notifyLayerChanged(false) }, {
            // Re-resolves the index because layers may have changed while rendering.
            val sameLayerIdx = layers.indexOfFirst { it.id == layerId }
            if (sameLayerIdx >= 0) {
                val prevIdx = RalvalorCoreBridge.currentLayerIndex()
                // The stamp targets the current native layer, so the layer is made current and
                // then restored afterwards.
                RalvalorCoreBridge.setCurrentLayer(sameLayerIdx)
                RalvalorCoreBridge.clearLayer(sameLayerIdx)
                RalvalorCoreBridge.stampBitmap(0, 0, fixedBitmap)
                RalvalorCoreBridge.setCurrentLayer(prevIdx)
            }
            fixedBitmap.recycle()
            // The helper may return the same bitmap; the identity check avoids a second recycle.
            if (bitmap !== fixedBitmap && !bitmap.isRecycled) bitmap.recycle()
        })
    }
}

/**
 * Rasterizes current 3D layer into its paint layer and stops tracking it as a 3D layer.
 */
fun PaintViewModel.rasterize3DLayer(layerId: Long) {
    // Must run before removal: commit3DLayerPixels reads the state from active3DLayers before
    // launching, so it already holds its snapshot.
    commit3DLayerPixels(layerId)
    active3DLayers = active3DLayers - layerId
    // Drop the layer's interactive deform slot.
    interactiveSlots.remove(layerId)
    active3DSelectedJointName = null
    live3DPreviewBitmap = null
    showActionToast(R.string.toast_3d_rasterized, R.drawable.ic_layers)
}

/** 同步把所有仍在 3D 编辑态的图层烘焙进原生像素。 */
fun PaintViewModel.commitAllActive3DLayersSync() {
    // Unlike commit3DLayerPixels, this renders and stamps on the caller's thread without runCore.
    // It clears before switching the current layer, and layers whose render returns null are
    // skipped.
    for ((layerId, state) in active3DLayers) {
        val idx = layers.indexOfFirst { it.id == layerId }
        if (idx < 0) continue
        val mesh = getMeshForState(state)
        val targetWidth = docWidth.coerceAtLeast(1)
        val targetHeight = docHeight.coerceAtLeast(1)
        val bitmap = gl3dRenderer.renderToBitmap(
            mesh = mesh,
            state = state,
            width = targetWidth,
            height = targetHeight
        ) ?: continue
        val fixedBitmap = ImageImportHelper.swapRedAndBlueForStamp(bitmap)
        RalvalorCoreBridge.clearLayer(idx)
        val prevIdx = RalvalorCoreBridge.currentLayerIndex()
        RalvalorCoreBridge.setCurrentLayer(idx)
        RalvalorCoreBridge.stampBitmap(0, 0, fixedBitmap)
        RalvalorCoreBridge.setCurrentLayer(prevIdx)
        fixedBitmap.recycle()
        if (bitmap !== fixedBitmap && !bitmap.isRecycled) bitmap.recycle()
    }
}

/**
 * 提取当前 3D 图层的线稿轮廓（WIREFRAME 渲染后作为新图层 stamp）。
 */
fun PaintViewModel.extract3DOutlines(layerId: Long) {
    // Renders the posed mesh as a wireframe with a fixed colour and stamps it into a new native
    // layer; the 3D layer itself stays editable.
    val state = active3DLayers[layerId] ?: return
    val mesh = getMeshForState(state)
    val wireState = state.copy(renderMode = RenderMode3D.WIREFRAME, wireframeColor = 0xFF1A1A1AL)
    val targetWidth = docWidth.coerceAtLeast(1)
    val targetHeight = docHeight.coerceAtLeast(1)
    val bitmap = gl3dRenderer.renderToBitmap(
        mesh = mesh,
        state = wireState,
        width = targetWidth,
        height = targetHeight
    ) ?: return
    val fixedBitmap = ImageImportHelper.swapRedAndBlueForStamp(bitmap)
    val outlineName = getString(R.string.layer_3d_extract_outline)
    runCore(true, {
        syncLayersFromNative()
        showActionToast(R.string.toast_3d_outline_extracted, R.drawable.ic_magicwand)
    }) {
        // The stamp goes to the native current layer right after addLayer.
        RalvalorCoreBridge.addLayer(outlineName)
        RalvalorCoreBridge.stampBitmap(0, 0, fixedBitmap)
        fixedBitmap.recycle()
        if (bitmap !== fixedBitmap && !bitmap.isRecycled) bitmap.recycle()
    }
}
