package com.ralvalor.paint.model

import kotlin.math.abs
import kotlin.math.hypot

/**
 * GPU-friendly skeleton descriptor.
 *
 * The joint evaluation order is resolved topologically at construction
 * (parents before children), so [computeSkinning] can be a single forward pass.
 *
 *  - All topology resolution happens once at construction.
 *  - All math is done on FloatArray.
 */
class Skeleton3D(
    joints: List<Joint3D>,
    val humanoidMapping: Map<String, Int> = emptyMap(),
) {
    val joints: List<Joint3D>

    /** Number of joints. */
    val count: Int get() = joints.size

    // ── Topology (pre-resolved, never changes after construction) ─────────────
    /** Joint indices in topological order — parents appear before their children. */
    private val order: IntArray

    /** Canonical bone key for each joint index, when [humanoidMapping] maps one to it. */
    private val semanticKeys: Array<String?>

    /** Bind-pose world matrix, precomputed from zero-euler local transforms. */
    private val bindWorld: FloatArray

    /** Screen-space drag sign captured from the bind pose. */
    private val pitchSigns: FloatArray

    /**
     * Captured swing axis (bind-pose matrix column): 0=x, 1=y, 2=z.
     * Side limbs swing in their bind-pose screen plane; head/neck use the axis closest to world up.
     */
    private val swingAxes: IntArray

    /** Screen-space horizontal drag sign for the captured swing axis. */
    private val swingSigns: FloatArray

    init {
        this.joints = joints
        val n = joints.size

        order = buildTopologicalOrder(n)
        semanticKeys = resolveSemanticKeys(n)

        // Pre-compute bind-pose world matrices (identity euler).
        bindWorld = FloatArray(n * 16)
        for (k in 0 until n) {
            val ji = order[k]
            val j = joints[ji]
            val p = j.parentIndex
            if (p >= 0 && p < n) {
                // Valid only because order puts parents first, so the parent's bind world slot is
                // already filled when the child reads it.
                Math3D.multiplyMMInto(bindWorld, ji * 16, bindWorld, p * 16, j.localMatrix, 0)
            } else {
                System.arraycopy(j.localMatrix, 0, bindWorld, ji * 16, 16)
            }
        }

        pitchSigns = FloatArray(n) { 1f }
        swingAxes = IntArray(n) { 1 }
        swingSigns = FloatArray(n) { 1f }
        // This must run after bindWorld and semanticKeys are filled, since it reads both. It
        // overwrites the defaults set just above.
        computeDragAxisRoles(n)
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Resolve a joint name to its array index.
     * Tries the humanoid mapping first, then a case-insensitive name match,
     * then case-insensitive containment.
     * Returns -1 if not found.
     */
    fun getJointIndex(boneKey: String): Int {
        // Check explicit mapping first.
        humanoidMapping[boneKey]?.let { return it }
        // Exact name match.
        joints.indexOfFirst { it.name.equals(boneKey, true) }
            .takeIf { it >= 0 }
            ?.let { return it }
        // Fuzzy containment.
        joints.indexOfFirst { it.name.contains(boneKey, true) }
            .takeIf { it >= 0 }
            ?.let { return it }
        return -1
    }

    /** Returns the bind-pose vertical drag sign for [jointIndex]. */
    fun dragPitchSign(jointIndex: Int): Float =
        if (jointIndex in pitchSigns.indices) pitchSigns[jointIndex] else 1f

    /** Returns the captured swing axis used by touch dragging: 0=x, 1=y, 2=z. */
    fun dragSwingAxis(jointIndex: Int): Int =
        if (jointIndex in swingAxes.indices) swingAxes[jointIndex] else 1

    /** Returns the screen-space horizontal sign for [dragSwingAxis]. */
    fun dragSwingSign(jointIndex: Int): Float =
        if (jointIndex in swingSigns.indices) swingSigns[jointIndex] else 1f

    /** Copies the bind-pose world translation for [jointIndex] into [out]. */
    fun bindWorldPosition(jointIndex: Int, out: FloatArray, outOffset: Int = 0) {
        val o = jointIndex * 16
        out[outOffset]      = bindWorld[o + 12]
        out[outOffset + 1] = bindWorld[o + 13]
        out[outOffset + 2] = bindWorld[o + 14]
    }

    /** First valid child of [jointIndex], from its children list or by parent scan; -1 if none. */
    fun firstChildJoint(jointIndex: Int): Int {
        val j = joints.getOrNull(jointIndex) ?: return -1
        // Children entries outside the joint range are ignored before falling back to a
        // parentIndex scan.
        return j.children.firstOrNull { it in joints.indices } ?: joints.indexOfFirst {
            it.parentIndex == jointIndex
        }.takeIf { it >= 0 } ?: -1
    }

    /**
     * Computes skinning matrices and (optionally) world joint positions.
     *
     * Per-joint operation:
     *   `outSkinningMatrices[j*16..] = accum[j] * inverseBindMatrix[j]`
     *
     * @param jointEulerMap    Animation target euler angles keyed by bone name or semantic key.
     * @param outSkinningMatrices Output buffer of size ≥ count*16 floats.
     * @param outWorldJointPositions Optional; if provided (size ≥ count*3) the
     *                         world-space joint origin is written here on each call.
     * @param worldScratch     Optional pre-allocated accumulation buffer (size ≥ count*16).
     *                         Pass null (or a too small buffer) and one will be allocated.
     * @param jointTranslations Optional translation overrides keyed by bone name or semantic key.
     */
    fun computeSkinning(
        jointEulerMap: Map<String, FloatArray>,
        outSkinningMatrices: FloatArray,
        outWorldJointPositions: FloatArray? = null,
        worldScratch: FloatArray? = null,
        jointTranslations: Map<String, FloatArray>? = null,
    ) {
        val n = joints.size
        if (n == 0) return
        require(outSkinningMatrices.size >= n * 16) { "skinning matrix buffer too small" }

        // An absent or undersized scratch means a fresh allocation on every call.
        val accum = if (worldScratch != null && worldScratch.size >= n * 16)
            worldScratch
        else
            FloatArray(n * 16)

        // Scratch holds six matrices. 0 is the Y rotation, 16 is X, 32 is Z, 48 is Y·X, 64 is
        // Y·X·Z and 80 is the final local matrix. Each slot is written before it is read within
        // one joint, so reuse across joints is harmless.
        val mL = FloatArray(96)

        for (k in 0 until n) {
            val ji = order[k]
            val j = joints[ji]

            // Lookup euler angles by joint name, then by semantic bone key.
            val euler = jointEulerMap[j.name] ?: semanticKeys[ji]?.let { jointEulerMap[it] }
            // This is negative for roots. It is only used when hasParent is true.
            val pBase = j.parentIndex * 16
            val linkBase = ji * 16
            val hasParent = j.parentIndex in 0 until n
            // An all-zero euler counts as no rotation and takes the cheaper paths below. The
            // result matches a zero rotation.
            val hasEuler = euler != null && (euler[0] != 0f || euler[1] != 0f || euler[2] != 0f)
            val translation = jointTranslations?.get(j.name)
                ?: semanticKeys[ji]?.let { jointTranslations?.get(it) }

            val mLBase: Int
            // The mLArr/mLBase pair names where the final local matrix lives. Without euler or
            // translation, the joint's own localMatrix is read in place and nothing is copied.
            val mLArr = if (hasEuler) {
                val e = euler!!
                // Euler components are applied as e[1] about Y, then e[0] about X, then e[2] about
                // Z. Reordering these products changes the pose for any joint rotated on two or
                // more axes.
                Math3D.rotationMatrixInto(mL, 0,  e[1], 0f, 1f, 0f)

                Math3D.rotationMatrixInto(mL, 16, e[0], 1f, 0f, 0f)
                Math3D.multiplyMMInto(mL, 48, mL, 0, mL, 16)

                Math3D.rotationMatrixInto(mL, 32, e[2], 0f, 0f, 1f)
                Math3D.multiplyMMInto(mL, 64, mL, 48, mL, 32)

                if (translation != null) {
                    // 76..78 is the translation column of the 16-float block at 64, so the
                    // override rides inside the rotation matrix. The result is local·[R|t], with t
                    // in the joint's bind-local frame.
                    mL[76] = translation[0]
                    mL[77] = translation[1]
                    mL[78] = translation[2]
                }
                Math3D.multiplyMMInto(mL, 80, j.localMatrix, 0, mL, 64)
                mLBase = 80
                mL
            } else if (translation == null) {
                mLBase = 0
                j.localMatrix
            } else {
                Math3D.identityInto(mL, 64)
                mL[76] = translation[0]
                mL[77] = translation[1]
                mL[78] = translation[2]
                Math3D.multiplyMMInto(mL, 80, j.localMatrix, 0, mL, 64)
                mLBase = 80
                mL
            }
            if (hasParent) {
                // Same parent-first requirement as the bind pass: accum at pBase must already hold
                // this call's parent world.
                Math3D.multiplyMMInto(accum, linkBase, accum, pBase, mLArr, mLBase)
            } else {
                System.arraycopy(mLArr, mLBase, accum, linkBase, 16)
            }

            // Positions below come from accum's column 12..14, not from the skinning matrix.
            Math3D.multiplyMMInto(outSkinningMatrices, linkBase, accum, linkBase, j.inverseBindMatrix, 0)

            // An undersized positions buffer is skipped silently rather than rejected.
            if (outWorldJointPositions != null && outWorldJointPositions.size >= n * 3) {
                outWorldJointPositions[ji * 3]     = accum[linkBase + 12]
                outWorldJointPositions[ji * 3 + 1] = accum[linkBase + 13]
                outWorldJointPositions[ji * 3 + 2] = accum[linkBase + 14]
            }
        }
    }

    // ── Topology construction ─────────────────────────────────────────────────

    /** BFS from the root/roots so every parent appears before all its children. */
    private fun buildTopologicalOrder(n: Int): IntArray {
        val out    = IntArray(n)
        val state  = IntArray(n)   // 0=unvisited, 1=queued, 2=emitted
        val queue  = IntArray(n)
        var qHead  = 0
        var qTail  = 0
        var outI   = 0

        // Any parent index outside 0..n-1 makes a root. Roots are queued in index order. Example:
        // parents [-1,0,0,1] gives order 0,1,2,3.
        for (i in 0 until n) {
            val p = joints[i].parentIndex
            if (p < 0 || p >= n) { state[i] = 1; queue[qTail++] = i }
        }

        while (qHead < qTail) {
            val cur = queue[qHead++]
            out[outI++] = cur
            state[cur] = 2
            // The full child scan per emitted joint makes this O(n²). It only runs at
            // construction.
            for (child in 0 until n) {
                if (joints[child].parentIndex == cur && state[child] == 0) {
                    state[child] = 1
                    queue[qTail++] = child
                }
            }
        }

        // Safety pass: append anything left (cycles / broken references).
        if (outI < n) {
            // Joints unreachable from a root, such as members of a parent cycle, go last in index
            // order.
            for (i in 0 until n) if (state[i] != 2) out[outI++] = i
        }
        return out
    }

    /** Map joint indices to their humanoid mapping keys (first key in sorted order wins). */
    private fun resolveSemanticKeys(n: Int): Array<String?> {
        val out = arrayOfNulls<String>(n)
        // Sorting makes the choice deterministic when several keys map to one index. For example,
        // "chest" beats "spine".
        for (key in humanoidMapping.keys.sorted()) {
            val idx = humanoidMapping[key] ?: continue
            if (idx !in 0 until n) continue
            if (out[idx] == null) out[idx] = key
        }
        return out
    }

    /**
     * Captures screen-space drag axes from the per-joint bind world. This runs
     * once at construction; drag queries only read the precomputed signs.
     */
    private fun computeDragAxisRoles(n: Int) {
        val world = FloatArray(3)
        val up = FloatArray(3)
        val forward = FloatArray(3)
        val directions = Array(3) { FloatArray(3) }

        for (i in 0 until n) {
            val o = i * 16
            val ox = bindWorld[o + 12]
            val oy = bindWorld[o + 13]
            val oz = bindWorld[o + 14]

            worldAxis(o, 0, world, 0)
            worldAxis(o, 1, up, 0)
            worldAxis(o, 2, forward, 0)

            val child = firstChildJoint(i)
            if (child >= 0) {
                val co = child * 16
                directions[0][0] = bindWorld[co + 12] - ox
                directions[0][1] = bindWorld[co + 13] - oy
                directions[0][2] = bindWorld[co + 14] - oz
            } else {
                // A leaf has no child offset, so a short probe along its own up axis stands in.
                fillScaled(directions[0], up, 0.12f)
            }
            fillScaled(directions[1], forward, 0.12f)
            fillScaled(directions[2], world, 0.06f)

            var bestPitch = 0f
            for (dir in directions) {
                val screenDy = screenDeltaY(world, dir)
                if (abs(screenDy) > abs(bestPitch)) bestPitch = screenDy
            }
            // Ties keep the first direction because of strict >, and a near-zero result defaults
            // to +1.
            pitchSigns[i] = if (abs(bestPitch) < 1e-5f || bestPitch > 0f) 1f else -1f

            val key = semanticKeys[i]
            if (key == "head" || key == "neck") {
                var yawAxis = 1
                var yawScore = -1f
                for (axis in 0..2) {
                    // Picks the column with the largest world-Y component. Ties go to the lower
                    // axis, and the -1 start ensures one is always chosen.
                    val a = abs((if (axis == 0) world else if (axis == 1) up else forward)[1])
                    if (a > yawScore) {
                        yawScore = a
                        yawAxis = axis
                    }
                }
                swingAxes[i] = yawAxis
                val yawWorld = if (yawAxis == 0) world else if (yawAxis == 1) up else forward
                var best = 0f
                for (axis in 0..2) {
                    if (axis == yawAxis) continue
                    val screenDx = screenDeltaX(yawWorld, directions[axis])
                    if (abs(screenDx) > abs(best)) best = screenDx
                }
                swingSigns[i] = if (abs(best) < 1e-5f || best > 0f) 1f else -1f
                continue
            }

            var bestAxis = 1
            var bestScreenDx = 0f
            // Only the y and z columns compete for side limbs. Axis 1 wins ties.
            for (axis in 1..2) {
                val worldAxis = if (axis == 1) up else forward
                var best = 0f
                for (dir in directions) {
                    val screenDx = screenDeltaX(worldAxis, dir)
                    if (abs(screenDx) > abs(best)) best = screenDx
                }
                if (abs(best) > abs(bestScreenDx)) {
                    bestScreenDx = best
                    bestAxis = axis
                }
            }
            swingAxes[i] = bestAxis
            swingSigns[i] = if (abs(bestScreenDx) < 1e-5f || bestScreenDx > 0f) 1f else -1f
        }
    }

    private fun worldAxis(matrixOffset: Int, column: Int, out: FloatArray, outOffset: Int) {
        // Matrices are column-major, so column c starts at offset c*4.
        val base = matrixOffset + column * 4
        val x = bindWorld[base]
        val y = bindWorld[base + 1]
        val z = bindWorld[base + 2]
        // The length is clamped so a zero column yields a zero vector instead of NaN.
        val length = hypot(hypot(x, y), z).coerceAtLeast(1e-6f)
        out[outOffset] = x / length
        out[outOffset + 1] = y / length
        out[outOffset + 2] = z / length
    }

    private fun fillScaled(out: FloatArray, v: FloatArray, scale: Float) {
        out[0] = v[0] * scale
        out[1] = v[1] * scale
        out[2] = v[2] * scale
    }

    /**
     * This is the x component of axis × probe, the sideways screen motion a small rotation about
     * axis gives the probe.
     */
    private fun screenDeltaX(axis: FloatArray, probe: FloatArray): Float =
        axis[1] * probe[2] - axis[2] * probe[1]

    /**
     * This is the negated y component of axis × probe. Example: axis (1,0,0) with probe (0,0,1)
     * gives 1.
     */
    private fun screenDeltaY(axis: FloatArray, probe: FloatArray): Float =
        -(axis[2] * probe[0] - axis[0] * probe[2])
}
