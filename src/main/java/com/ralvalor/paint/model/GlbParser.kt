/*
 * Parses a GLB byte array by checking its header, splitting it into JSON and BIN chunks, then
 * decoding every triangle primitive through its accessors into one merged vertex and index stream.
 * Normals are recomputed for the whole mesh when any primitive lacks them. When the JSON has a
 * skin, its first skin becomes a Skeleton3D: rest matrices fold in non-joint ancestors,
 * inverse-bind matrices come from the skin accessor, and parent links are resolved from children
 * lists. Humanoid bone names come from the VRM extensions first, then from joint-name heuristics.
 * The accessor helpers decode typed little-endian bytes into float or int arrays, and every stage
 * reads from the same BIN slice.
 */
package com.ralvalor.paint.model

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

/**
 * GLB (binary glTF 2.0) parser for skinned 3D models.
 *
 * Supported subset:
 *   - All triangle primitives of all meshes, concatenated into one stream.
 *   - Per-vertex JOINTS_0 / WEIGHTS_0 (4-influence skinning).
 *   - Node hierarchy with translation / rotation / scale / matrix TRS.
 *   - The first skin only.
 *
 * VRM 0.x / 1.0 humanoid bone mapping is read from the JSON
 * extensions when present; other joints are mapped by name heuristics.
 */
object GlbParser {

    private const val GLTF_MAGIC = 0x46546C67 // "glTF"
    /**
     * Chunk type codes are compared with the second int of each chunk header, and chunks of any
     * other type are skipped by their length.
     */
    private const val CHUNK_TYPE_JSON = 0x4E4F534A
    private const val CHUNK_TYPE_BIN = 0x004E4942

    /**
     * readBytes loads the whole stream into memory and does not close it, so the caller keeps
     * ownership of the stream.
     */
    fun parse(stream: InputStream): SkinnedMesh3D {
        return parse(stream.readBytes())
    }

    fun parse(bytes: ByteArray): SkinnedMesh3D {
        // GLB is little-endian throughout, and the 12-byte header holds the magic, the version and
        // the total length.
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val magic = buf.getInt()
        require(magic == GLTF_MAGIC) { "Invalid GLB header magic: 0x${Integer.toHexString(magic)}" }
        val version = buf.getInt()
        require(version == 2) { "Unsupported glTF version: $version" }
        // The total length is read only to move past it; the chunk loop stops at the end of the
        // array instead.
        buf.getInt() // total length

        var json: String? = null
        var bin: ByteBuffer? = null

        // Each chunk starts with an 8-byte length and type header. If the file has two JSON
        // chunks, the later one replaces the earlier.
        while (buf.hasRemaining()) {
            val chunkLen = buf.getInt()
            val chunkType = buf.getInt()
            when (chunkType) {
                CHUNK_TYPE_JSON -> {
                    val data = ByteArray(chunkLen)
                    buf.get(data)
                    json = String(data, Charsets.UTF_8)
                }
                CHUNK_TYPE_BIN -> {
                    // slice() makes a view over the same bytes without copying, and its position 0
                    // is the first byte of the chunk, so accessor byte offsets index it directly.
                    val b = buf.slice().order(ByteOrder.LITTLE_ENDIAN)
                    b.limit(chunkLen)
                    bin = b
                    // The slice does not move buf, so the outer position is advanced by hand past
                    // the chunk data.
                    buf.position(buf.position() + chunkLen)
                }
                else -> {
                    buf.position(buf.position() + chunkLen)
                }
            }
        }

        require(!json.isNullOrEmpty()) { "GLB JSON chunk not found" }
        // Both chunks are required, so a JSON-only GLB that points to external buffers is rejected
        // here.
        val buffer = bin ?: throw IllegalArgumentException("GLB BIN buffer chunk not found")
        val root = JSONObject(json)

        // Missing arrays become empty so that the loops below do nothing. skins stays nullable
        // because null there means no skeleton is built.
        val bufferViews = root.optJSONArray("bufferViews") ?: JSONArray()
        val accessors = root.optJSONArray("accessors") ?: JSONArray()
        val meshes = root.optJSONArray("meshes") ?: JSONArray()
        val nodes = root.optJSONArray("nodes") ?: JSONArray()
        val skins = root.optJSONArray("skins")

        // These empty defaults are what the method returns when no primitive gives usable
        // positions.
        var positions = FloatArray(0)
        var normals = FloatArray(0)
        var indices = IntArray(0)
        var joints: IntArray? = null
        var weights: FloatArray? = null

        // ── Mesh data: concatenate all triangle primitives into one stream ──
        val pos = mutableListOf<FloatArray>()
        // The five lists are parallel, so entry k in each belongs to the same primitive. They are
        // joined only after the loop, once the vertex and index totals are known.
        val nor = mutableListOf<FloatArray>()
        val idx = mutableListOf<IntArray>()
        val jnt = mutableListOf<IntArray>()
        val wgt = mutableListOf<FloatArray>()
        // This is a running vertex total across accepted primitives, used to size the merged
        // arrays and later to rebase indices.
        var totalVerts = 0
        var totalIdx = 0
        // Normals are recomputed for the whole mesh if any primitive lacks them.
        var allNormals = true
        // Skinning arrays are only produced if at least one primitive has joints.
        var hasJoints = false

        // A missing mode defaults to 4, which is triangles, and primitives with any other mode are
        // skipped.
        for (mi in 0 until meshes.length()) {
            val mesh = meshes.optJSONObject(mi) ?: continue
            val prims = mesh.optJSONArray("primitives") ?: continue
            for (pi in 0 until prims.length()) {
                val prim = prims.optJSONObject(pi) ?: continue
                val mode = prim.optInt("mode", 4)
                if (mode != 4) continue
                val attrs = prim.optJSONObject("attributes") ?: continue
                if (!attrs.has("POSITION")) continue
                val pAccIdx = attrs.getInt("POSITION")
                val p = parseAccessorFloats(accessors, bufferViews, buffer, pAccIdx)
                // A primitive with empty positions is skipped before anything is added, which
                // keeps the five parallel lists aligned.
                if (p.isEmpty()) continue
                // Positions are VEC3, so 12 floats give 4 vertices.
                val vCount = p.size / 3
                pos += p
                totalVerts += vCount

                // Normals
                val nrm = if (attrs.has("NORMAL")) {
                    parseAccessorFloats(accessors, bufferViews, buffer, attrs.getInt("NORMAL"))
                } else FloatArray(0)
                // Normals are accepted only when they have exactly as many floats as positions.
                // Otherwise a zero placeholder keeps offsets aligned and marks the mesh for
                // recomputing normals.
                if (nrm.size == p.size) {
                    nor += nrm
                } else {
                    nor += FloatArray(p.size)
                    allNormals = false
                }

                // Indices
                val triIdx = if (prim.has("indices")) {
                    parseAccessorInts(accessors, bufferViews, buffer, prim.getInt("indices"))
                } else {
                    // A primitive with no index accessor is drawn in vertex order, so 3 vertices
                    // give indices 0, 1, 2.
                    IntArray(vCount) { it }
                }
                idx += triIdx
                totalIdx += triIdx.size

                // Joints / weights
                val j = if (attrs.has("JOINTS_0")) {
                    parseAccessorInts(accessors, bufferViews, buffer, attrs.getInt("JOINTS_0"))
                } else IntArray(0)
                // Joints need at least 4 values per vertex. A shorter or missing array is stored
                // as zeros, so every influence points at joint slot 0.
                if (j.size >= vCount * 4) {
                    jnt += j
                    hasJoints = true
                } else {
                    jnt += IntArray(vCount * 4)
                }

                val w = if (attrs.has("WEIGHTS_0")) {
                    parseAccessorFloats(accessors, bufferViews, buffer, attrs.getInt("WEIGHTS_0"))
                } else FloatArray(0)
                // Weights follow the same length rule with zero fill, but having weights alone
                // does not set hasJoints.
                if (w.size >= vCount * 4) wgt += w else wgt += FloatArray(vCount * 4)
            }
        }

        // The merge runs only when at least one primitive was accepted; otherwise the defaults
        // above remain.
        if (pos.isNotEmpty() && totalVerts > 0) {
            val p = FloatArray(totalVerts * 3)
            val n = FloatArray(totalVerts * 3)
            val i = IntArray(totalIdx)
            // Skinning arrays are allocated only when some primitive had joints, and a mesh
            // without them gets null for both.
            val j = if (hasJoints) IntArray(totalVerts * 4) else null
            val w = if (hasJoints) FloatArray(totalVerts * 4) else null
            var vOff = 0
            var iOff = 0
            for (k in pos.indices) {
                val src = pos[k]
                // Normals are copied with the position length, which always fits because each
                // placeholder was sized to match its positions.
                System.arraycopy(src, 0, p, vOff * 3, src.size)
                System.arraycopy(nor[k], 0, n, vOff * 3, src.size)
                val triIn = idx[k]
                for (t in triIn.indices) {
                    val index = triIn[t]
                    // Local indices are rebased by the vertices already merged. For example, if
                    // the first primitive has 4 vertices, index 2 of the second becomes 6. An
                    // index outside its own primitive is replaced by 0.
                    i[iOff + t] = if (index < 0 || index >= src.size / 3) 0
                        else index + vOff
                }
                iOff += triIn.size
                // Joint and weight arrays are placed at 4 entries per vertex, using the same
                // vertex offset as the positions.
                if (j != null) System.arraycopy(jnt[k], 0, j, vOff * 4, jnt[k].size)
                if (w != null) System.arraycopy(wgt[k], 0, w, vOff * 4, wgt[k].size)
                vOff += src.size / 3
            }
            positions = p
            // A single placeholder anywhere throws away all merged normals, so the recompute below
            // covers the whole mesh.
            normals = if (allNormals) n else FloatArray(0)
            indices = i
            joints = j
            weights = w
        }

        // Normals are rebuilt from the merged triangles only when both positions and indices
        // exist.
        if (normals.isEmpty() && positions.isNotEmpty() && indices.isNotEmpty()) {
            normals = computeNormals(positions, indices)
        }

        // Wireframe and edge data are derived by Mesh3D from the final merged index list, so this
        // must come after the merge.
        val wireIndices = Mesh3D.extractWireframeIndices(indices)
        val edgeTris = Mesh3D.computeEdgeTriangles(indices, wireIndices)
        val mesh = Mesh3D(positions, normals, indices, wireIndices, edgeTris)

        // ── Skeleton ──
        val skel: Skeleton3D? = if (skins != null && skins.length() > 0) {
            // Only skin 0 is read, and any other skins are ignored.
            val skin = skins.getJSONObject(0)
            val jointArr = skin.getJSONArray("joints")
            // -1 means the skin has no inverse-bind accessor, so each joint falls back to identity
            // below.
            val invBindIdx = skin.optInt("inverseBindMatrices", -1)
            val invBindMats = if (invBindIdx >= 0) {
                parseAccessorFloats(accessors, bufferViews, buffer, invBindIdx)
            } else FloatArray(0)

            // Build parent → child relationships between joints.
            // Strategy: for each joint, look up its children via the
            // glTF `node.children` array, then resolve each
            // child index back to its position in the joint array.
            // Children that aren't joints of this skin are ignored.
            val jCount = jointArr.length()
            // Inside this block, joints is a list of Joint3D that hides the outer per-vertex joint
            // array; the return statement uses the outer one.
            val joints = ArrayList<Joint3D>(jCount)
            // This maps each node index to its slot in the skin's joint list. If a node is listed
            // twice, its later slot wins.
            val nodeIdxToJoint = HashMap<Int, Int>()
            for (j in 0 until jCount) nodeIdxToJoint[jointArr.getInt(j)] = j

            // Each key is a humanoid bone name and each value is a joint slot. VRM entries are
            // filled in first, so the name heuristics below can never replace them.
            val vrmBones = HashMap<String, Int>()
            val ext = root.optJSONObject("extensions")
            if (ext != null) {
                // The VRM 0.x form is an array of bone/node pairs. Entries with an empty bone
                // name, or with a node that is not a joint of this skin, are ignored.
                ext.optJSONObject("VRM")?.optJSONObject("humanoid")
                    ?.optJSONArray("bones")?.let { arr ->
                        for (b in 0 until arr.length()) {
                            val bo = arr.getJSONObject(b)
                            val bn = bo.optString("bone")
                            val n = bo.optInt("node", -1)
                            val ji = nodeIdxToJoint[n]
                            if (bn.isNotEmpty() && ji != null) {
                                vrmBones[bn] = ji
                            }
                        }
                    }
                // The VRM 1.0 form is an object keyed by bone name. Because it is read second, a
                // key also present in the 0.x data is overwritten here.
                ext.optJSONObject("VRMC_vrm")?.optJSONObject("humanoid")
                    ?.optJSONObject("humanBones")?.let { hb ->
                        for (key in hb.keys()) {
                            val entry = hb.getJSONObject(key)
                            val n = entry.optInt("node", -1)
                            val ji = nodeIdxToJoint[n]
                            if (ji != null) vrmBones[key] = ji
                        }
                    }
            }
            // Map each node index to its parent node index by
            // scanning every node's children list.
            val parentOf = HashMap<Int, Int>()
            // Each child index points back to the node that lists it. If two nodes list the same
            // child, the one scanned last wins.
            for (ni in 0 until nodes.length()) {
                val n = nodes.optJSONObject(ni) ?: continue
                val ca = n.optJSONArray("children") ?: continue
                for (ci in 0 until ca.length()) {
                    parentOf[ca.getInt(ci)] = ni
                }
            }
            for (ji in 0 until jCount) {
                val nodeIdx = jointArr.getInt(ji)
                // getJSONObject throws when a joint refers to a node index that is not in the
                // nodes array.
                val node = nodes.getJSONObject(nodeIdx)
                // An unnamed node gets a generated name from its joint slot, for example Joint_3.
                val name = node.optString("name", "Joint_$ji")

                // Fold the local matrices of non-joint ancestors
                // into the joint's rest matrix, walking up the
                // parent chain (at most 64 steps).
                var localMat = parseNodeLocalMatrix(node)
                // After the walk, pIdx is the nearest joint ancestor, or null at the scene root.
                // It can also be a non-joint node if the walk stopped early at the cap or at a
                // missing node.
                var pIdx: Int? = parentOf[nodeIdx]
                var walkDepth = 0
                // The 64-step cap ends the walk even if the children lists form a cycle.
                while (pIdx != null && walkDepth < 64) {
                    // Stop walking once we hit another joint
                    // — it's already in the bone tree.
                    if (nodeIdxToJoint.containsKey(pIdx)) break
                    val pNode = nodes.optJSONObject(pIdx) ?: break
                    val pLocal = parseNodeLocalMatrix(pNode)
                    // The ancestor matrix is multiplied on the left, so the rest matrix becomes
                    // relative to the nearest joint ancestor, or to the scene root when there is
                    // none.
                    localMat = Math3D.multiplyMM(pLocal, localMat)
                    pIdx = parentOf[pIdx]
                    walkDepth++
                }

                // Inverse-bind matrix from the skin
                // accessor (one mat4 per joint). Falls
                // back to identity for nodes without IBM.
                val ibMat = if (ji * 16 + 15 < invBindMats.size) {
                    invBindMats.copyOfRange(ji * 16, ji * 16 + 16)
                } else Math3D.identity()

                val children = mutableListOf<Int>()
                val ca = node.optJSONArray("children")
                if (ca != null) {
                    for (c in 0 until ca.length()) {
                        // Child node indices are turned into joint slots, and children that are
                        // not joints of this skin are dropped.
                        val ci = nodeIdxToJoint[ca.getInt(c)]
                        if (ci != null) children += ci
                    }
                }
                // The parent is -1 when no joint ancestor was found; the second pass below may
                // replace it.
                joints += Joint3D(
                    index = ji,
                    name = name,
                    parentIndex = pIdx?.let { nodeIdxToJoint[it] } ?: -1,
                    localMatrix = localMat,
                    inverseBindMatrix = ibMat,
                    children = children
                )
                // Heuristic auto-map from joint name when not declared by VRM.
                val key = if (!vrmBones.containsValue(ji)) {
                    // Guessing runs only for joints that VRM has not already mapped. The test is
                    // on the lower-cased name, and the left/right flags look for whole words or
                    // l_/.l style affixes.
                    val lower = name.lowercase()
                    val left = lower.contains("left") || lower.startsWith("l_") || lower.startsWith("l.") || lower.endsWith(".l") || lower.endsWith("_l") || lower.contains(".l.") || lower.contains("_l_")
                    val right = lower.contains("right") || lower.startsWith("r_") || lower.startsWith("r.") || lower.endsWith(".r") || lower.endsWith("_r") || lower.contains(".r.") || lower.contains("_r_")
                    // Branches are tested in order and the first match wins. For example,
                    // "spine_02" maps to chest because chest is tested before spine, and
                    // "LeftForeArm" skips upper arm because it contains "fore", so it becomes
                    // leftLowerArm.
                    when {
                        lower.contains("head") -> "head"
                        lower.contains("neck") -> "neck"
                        lower.contains("chest") || lower.contains("spine_02") || lower.contains("upperchest") -> "chest"
                        lower.contains("spine") -> "spine"
                        lower.contains("hips") || lower.contains("pelvis") -> "hips"
                        lower.contains("tail1") || lower.contains("tail.001") -> "tail1"
                        lower.contains("tail2") || lower.contains("tail.002") -> "tail2"
                        lower.contains("tail3") || lower.contains("tail.003") -> "tail3"
                        lower.contains("tail4") || lower.contains("tail.004") -> "tail4"
                        (lower == "l_front_leg" || lower == "leftfrontleg") || (lower.contains("front") && lower.contains("leg") && !lower.contains("paw") && !lower.contains("shoulder") && left) -> "leftFrontLeg"
                        (lower == "r_front_leg" || lower == "rightfrontleg") || (lower.contains("front") && lower.contains("leg") && !lower.contains("paw") && !lower.contains("shoulder") && right) -> "rightFrontLeg"
                        (lower == "l_hind_thigh" || lower == "lefthindthigh") || (lower.contains("hind") && (lower.contains("thigh") || lower.contains("leg")) && !lower.contains("foot") && !lower.contains("calf") && left) -> "leftHindLeg"
                        (lower == "r_hind_thigh" || lower == "righthindthigh") || (lower.contains("hind") && (lower.contains("thigh") || lower.contains("leg")) && !lower.contains("foot") && !lower.contains("calf") && right) -> "rightHindLeg"
                        // Shoulder and clavicle are tested before arm, so "LeftShoulder" never
                        // reaches the upper-arm branch.
                        left && (lower.contains("shoulder") || lower.contains("clavicle")) -> "leftShoulder"
                        // For example, "mixamorig:LeftArm" lower-cases to a name containing both
                        // "left" and "arm", with no "fore" or "lower", so it maps to leftUpperArm.
                        left && (lower.contains("arm") || lower.contains("upperarm")) && !lower.contains("fore") && !lower.contains("lower") -> "leftUpperArm"
                        left && (lower.contains("forearm") || lower.contains("lowerarm") || lower.contains("elbow")) -> "leftLowerArm"
                        left && (lower.contains("hand") || lower.contains("wrist")) -> "leftHand"
                        left && (lower.contains("thigh") || lower.contains("upleg") || (lower.contains("leg") && !lower.contains("lower") && !lower.contains("calf") && !lower.contains("shin"))) -> "leftUpperLeg"
                        left && (lower.contains("calf") || lower.contains("shin") || lower.contains("knee") || lower.contains("lowerleg")) -> "leftLowerLeg"
                        left && (lower.contains("foot") || lower.contains("ankle")) -> "leftFoot"
                        right && (lower.contains("shoulder") || lower.contains("clavicle")) -> "rightShoulder"
                        right && (lower.contains("arm") || lower.contains("upperarm")) && !lower.contains("fore") && !lower.contains("lower") -> "rightUpperArm"
                        right && (lower.contains("forearm") || lower.contains("lowerarm") || lower.contains("elbow")) -> "rightLowerArm"
                        right && (lower.contains("hand") || lower.contains("wrist")) -> "rightHand"
                        right && (lower.contains("thigh") || lower.contains("upleg") || (lower.contains("leg") && !lower.contains("lower") && !lower.contains("calf") && !lower.contains("shin"))) -> "rightUpperLeg"
                        right && (lower.contains("calf") || lower.contains("shin") || lower.contains("knee") || lower.contains("lowerleg")) -> "rightLowerLeg"
                        right && (lower.contains("foot") || lower.contains("ankle")) -> "rightFoot"
                        else -> null
                    }
                } else null
                // A guessed key is stored only if it is still free, so the first joint slot that
                // claims a bone name keeps it.
                if (key != null && !vrmBones.containsKey(key)) vrmBones[key] = ji
            }
            // Second pass: a joint's parent becomes the first slot whose children list contains
            // it. This replaces the parent found by the ancestor walk, and keeps that parent only
            // when no slot lists the joint as a child.
            val finalJoints = ArrayList<Joint3D>(joints.size)
            for (j in joints.indices) {
                val jt = joints[j]
                var realParent = jt.parentIndex
                for (p in 0 until jCount) {
                    if (joints[p].children.contains(j)) {
                        realParent = p
                        break
                    }
                }
                finalJoints += jt.copy(parentIndex = realParent)
            }
            Skeleton3D(
                joints = finalJoints,
                humanoidMapping = vrmBones
            )
        } else null

        // Here joints and weights are the merged per-vertex arrays, or null when no primitive had
        // joints, not the skeleton's joint list.
        return SkinnedMesh3D(mesh, skel, joints, weights)
    }

    // ── Accessor parsing ──

    private fun parseAccessorFloats(
        accessors: JSONArray, bufferViews: JSONArray, bin: ByteBuffer, accIdx: Int
    ): FloatArray {
        // A bad index, or an accessor with no bufferView, gives an empty array, which callers
        // treat as the attribute being absent.
        if (accIdx < 0 || accIdx >= accessors.length()) return FloatArray(0)
        val acc = accessors.getJSONObject(accIdx)
        if (!acc.has("bufferView")) return FloatArray(0)
        val bv = bufferViews.getJSONObject(acc.getInt("bufferView"))
        val bvOffset = bv.optInt("byteOffset", 0)
        val accOffset = acc.optInt("byteOffset", 0)
        val count = acc.getInt("count")
        val type = acc.getString("type")
        val compType = acc.getInt("componentType")
        val normalized = acc.optBoolean("normalized", false)
        val componentCount = parseComponentCountOf(type)
        val componentSize = parseComponentSizeOf(compType)
        val elementSize = componentCount * componentSize
        // A byteStride of zero or less means the elements are tightly packed. For example, a float
        // VEC3 element is 12 bytes, so element i starts at start + 12 * i.
        val stride = bv.optInt("byteStride", 0).takeIf { it > 0 } ?: elementSize

        // If the loop breaks early, the elements it did not read stay zero at their full size.
        val out = FloatArray(count * componentCount)
        val start = bvOffset + accOffset
        val capacity = bin.capacity()
        // duplicate() keeps reads from moving the shared buffer's position, but it does not carry
        // over byte order, so little-endian is set again.
        val buf = bin.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until count) {
            val o = start + i * stride
            // An element whose bytes would run past the buffer's capacity ends the read.
            if (o < 0 || o + elementSize > capacity) break
            buf.position(o)
            val base = i * componentCount
            // An unsupported component type discards everything read so far and returns an empty
            // array.
            when (compType) {
                5126 -> { // FLOAT
                    for (c in 0 until componentCount) out[base + c] = buf.getFloat()
                }
                5120 -> { // BYTE
                    for (c in 0 until componentCount) {
                        val v = buf.get().toFloat()
                        // Normalized signed values are divided by the type's positive maximum and
                        // clamped, so a byte of -128 gives -1 and 127 gives 1.
                        out[base + c] = if (normalized) (v / 127f).coerceIn(-1f, 1f) else v
                    }
                }
                5121 -> { // UNSIGNED_BYTE
                    for (c in 0 until componentCount) {
                        val v = (buf.get().toInt() and 0xFF).toFloat()
                        // Normalized unsigned bytes map 0 to 0 and 255 to 1, and a byte is masked
                        // so that 200 reads as 200 rather than a negative number.
                        out[base + c] = if (normalized) v / 255f else v
                    }
                }
                5122 -> { // SHORT
                    for (c in 0 until componentCount) {
                        val v = buf.getShort().toFloat()
                        out[base + c] = if (normalized) (v / 32767f).coerceIn(-1f, 1f) else v
                    }
                }
                5123 -> { // UNSIGNED_SHORT
                    for (c in 0 until componentCount) {
                        val v = (buf.getShort().toInt() and 0xFFFF).toFloat()
                        out[base + c] = if (normalized) v / 65535f else v
                    }
                }
                else -> return FloatArray(0)
            }
        }
        return out
    }

    private fun parseAccessorInts(
        accessors: JSONArray, bufferViews: JSONArray, bin: ByteBuffer, accIdx: Int
    ): IntArray {
        // The bounds, offsets and stride follow the same rules as parseAccessorFloats, except that
        // there is no normalization and no float component type.
        if (accIdx < 0 || accIdx >= accessors.length()) return IntArray(0)
        val acc = accessors.getJSONObject(accIdx)
        if (!acc.has("bufferView")) return IntArray(0)
        val bv = bufferViews.getJSONObject(acc.getInt("bufferView"))
        val bvOffset = bv.optInt("byteOffset", 0)
        val accOffset = acc.optInt("byteOffset", 0)
        val count = acc.getInt("count")
        val type = acc.getString("type")
        val compType = acc.getInt("componentType")
        val componentCount = parseComponentCountOf(type)
        val componentSize = parseComponentSizeOf(compType)
        val elementSize = componentCount * componentSize
        val stride = bv.optInt("byteStride", 0).takeIf { it > 0 } ?: elementSize

        val out = IntArray(count * componentCount)
        val start = bvOffset + accOffset
        val capacity = bin.capacity()
        val buf = bin.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until count) {
            val o = start + i * stride
            if (o < 0 || o + elementSize > capacity) break
            buf.position(o)
            val base = i * componentCount
            for (c in 0 until componentCount) {
                // Unsigned types are masked to their true range, and any type not listed,
                // including FLOAT, makes the whole result empty.
                out[base + c] = when (compType) {
                    5123 -> buf.getShort().toInt() and 0xFFFF
                    5120 -> buf.get().toInt()
                    5121 -> buf.get().toInt() and 0xFF
                    5125 -> buf.getInt() // UNSIGNED_INT
                    5122 -> buf.getShort().toInt()
                    else -> return IntArray(0)
                }
            }
        }
        return out
    }

    /**
     * An unrecognized type string counts as one component, the same as SCALAR.
     */
    private fun parseComponentCountOf(type: String): Int = when (type) {
        "SCALAR" -> 1
        "VEC2" -> 2
        "VEC3" -> 3
        "VEC4" -> 4
        "MAT4" -> 16
        else -> 1
    }

    /**
     * An unrecognized component type is sized as 4 bytes; the readers then reject it and return an
     * empty array.
     */
    private fun parseComponentSizeOf(compType: Int): Int = when (compType) {
        5120, 5121 -> 1 // BYTE, UNSIGNED_BYTE
        5122, 5123 -> 2 // SHORT, UNSIGNED_SHORT
        5125 -> 4       // UNSIGNED_INT
        5126 -> 4       // FLOAT
        else -> 4
    }

    /**
     * An explicit matrix takes precedence over translation, rotation and scale, and its 16 values
     * are copied in array order.
     */
    private fun parseNodeLocalMatrix(node: JSONObject): FloatArray {
        if (node.has("matrix")) {
            val arr = node.getJSONArray("matrix")
            val m = FloatArray(16)
            for (i in 0 until 16) m[i] = arr.getDouble(i).toFloat()
            return m
        }
        // Starting from identity, translation is applied first, the rotation matrix is then
        // multiplied on the right, and scale comes last. Missing parts are skipped.
        var local = Math3D.identity()
        // Translation
        if (node.has("translation")) {
            val t = node.getJSONArray("translation")
            local = Math3D.translate(local, t.getDouble(0).toFloat(),
                t.getDouble(1).toFloat(), t.getDouble(2).toFloat())
        }
        // Rotation (quaternion XYZW)
        if (node.has("rotation")) {
            val r = node.getJSONArray("rotation")
            val q = floatArrayOf(r.getDouble(0).toFloat(), r.getDouble(1).toFloat(),
                r.getDouble(2).toFloat(), r.getDouble(3).toFloat())
            val rm = quaternionToMatrix(q[0], q[1], q[2], q[3])
            local = Math3D.multiplyMM(local, rm)
        }
        // Scale
        if (node.has("scale")) {
            val s = node.getJSONArray("scale")
            local = Math3D.scale(local, s.getDouble(0).toFloat(),
                s.getDouble(1).toFloat(), s.getDouble(2).toFloat())
        }
        return local
    }

    /**
     * The result is a rotation only for a unit quaternion. Entries follow column-major indexing,
     * so m[4] is row 0, column 1, and the last column has no translation.
     */
    private fun quaternionToMatrix(x: Float, y: Float, z: Float, w: Float): FloatArray {
        val m = FloatArray(16)
        val xx = x * x; val xy = x * y; val xz = x * z; val xw = x * w
        val yy = y * y; val yz = y * z; val yw = y * w
        val zz = z * z; val zw = z * w
        m[0] = 1 - 2 * (yy + zz); m[4] = 2 * (xy - zw); m[8] = 2 * (xz + yw); m[12] = 0f
        m[1] = 2 * (xy + zw); m[5] = 1 - 2 * (xx + zz); m[9] = 2 * (yz - xw); m[13] = 0f
        m[2] = 2 * (xz - yw); m[6] = 2 * (yz + xw); m[10] = 1 - 2 * (xx + yy); m[14] = 0f
        m[3] = 0f; m[7] = 0f; m[11] = 0f; m[15] = 1f
        return m
    }

    /**
     * Each face normal is an unnormalized cross product, so larger triangles add more to each of
     * their corners, and shared vertices get an area-weighted average.
     */
    private fun computeNormals(pos: FloatArray, idx: IntArray): FloatArray {
        val n = FloatArray(pos.size)
        var t = 0
        // One or two leftover indices at the end, which cannot form a whole triangle, are ignored.
        while (t + 2 < idx.size) {
            val a = idx[t]; val b = idx[t + 1]; val c = idx[t + 2]
            val ax = pos[a * 3]; val ay = pos[a * 3 + 1]; val az = pos[a * 3 + 2]
            val bx = pos[b * 3]; val by = pos[b * 3 + 1]; val bz = pos[b * 3 + 2]
            val cx = pos[c * 3]; val cy = pos[c * 3 + 1]; val cz = pos[c * 3 + 2]
            val abx = bx - ax; val aby = by - ay; val abz = bz - az
            val acx = cx - ax; val acy = cy - ay; val acz = cz - az
            val nx = aby * acz - abz * acy
            val ny = abz * acx - abx * acz
            val nz = abx * acy - aby * acx
            n[a * 3] += nx; n[a * 3 + 1] += ny; n[a * 3 + 2] += nz
            n[b * 3] += nx; n[b * 3 + 1] += ny; n[b * 3 + 2] += nz
            n[c * 3] += nx; n[c * 3 + 1] += ny; n[c * 3 + 2] += nz
            t += 3
        }
        // Normalize
        for (v in 0 until pos.size / 3) {
            val x = n[v * 3]; val y = n[v * 3 + 1]; val z = n[v * 3 + 2]
            // The length has a small floor so that a vertex used by no triangle stays at zero
            // instead of dividing by zero.
            val len = kotlin.math.hypot(kotlin.math.hypot(x, y), z).coerceAtLeast(1e-6f)
            n[v * 3] = x / len; n[v * 3 + 1] = y / len; n[v * 3 + 2] = z / len
        }
        return n
    }
}
