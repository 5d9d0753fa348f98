package com.ralvalor.paint.model

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Linear blend skinning on the CPU.
 *
 * Each vertex has up to 4 joint influences. At runtime we compute
 * v_out = Σ w_i * (M_i * v_bind) / Σ w_i where M_i is the joint's skinning matrix.
 */
class SkinnedMesh3D(
    val baseMesh: Mesh3D,
    val skeleton: Skeleton3D?,
    val jointIndices: IntArray?,   // 4 joints per vertex, interleaved [v0j0, v0j1, v0j2, v0j3, v1j0, ...]
    val jointWeights: FloatArray?  // 4 weights per vertex
) {
    // Arc parameters of the current spine bend, shared by vertices and joints
    private var bendZMin = 0f
    /**
     * Curvature of the current bend in radians per unit of Z. bendPoint divides by it, so it must
     * be set by bendSpine before any bendPoint call.
     */
    private var bendK = 0f

    /**
     * Linear blend skinning with optional ground lift and parametric spine bend.
     *
     * groundShiftY: a constant added to every vertex Y (and to every world joint
     * Y, when requested) at the END of skinning and bending.
     *
     * spineBend: the skinned mesh is bent along a circular arc in the Y-Z plane,
     * anchored at the lowest Z. Applied AFTER LBS, and also to the world joint
     * positions so the wireframe follows. 0 = rest, 1 = full curl.
     */
    fun createDeformedMesh(
        jointEulerMap: Map<String, FloatArray>,
        outWorldJointPositions: FloatArray? = null,
        buffer: DeformBuffer? = null,
        groundShiftY: Float = 0f,
        spineBend: Float = 0f,
        jointTranslations: Map<String, FloatArray>? = null
    ): Mesh3D {
        // Returns baseMesh itself and leaves outWorldJointPositions unfilled.
        if (skeleton == null || jointIndices == null || jointWeights == null) return baseMesh
        if (skeleton.count == 0) return baseMesh // CRITICAL: count-1 would be -1 → clamp crash

        val vertCount = baseMesh.vertexCount

        // Reuse the caller's DeformBuffer as scratch when it matches this mesh;
        // otherwise allocate fresh.
        val reuse = if (buffer != null && buffer.vertexCount == vertCount) buffer else null
        val outPos = reuse?.positions ?: FloatArray(vertCount * 3)
        val outNorm = reuse?.normals ?: FloatArray(vertCount * 3)
        val jointMatrices = reuse?.skinningMatrices ?: FloatArray(skeleton.count * 16)
        val worldOut = reuse?.worldMatrices

        // Must run before the vertex loop, which reads jointMatrices.
        skeleton.computeSkinning(jointEulerMap, jointMatrices, outWorldJointPositions, worldOut, jointTranslations)

        val basePos = baseMesh.positions
        val baseNorm = baseMesh.normals

        // CRITICAL: T-pose / Bind-pose may provide empty normals.
        // Only skin normals if available, otherwise the output normals are left untouched.
        val hasNormals = baseNorm.size >= vertCount * 3

        // Never negative, because skeletons with no joints returned above.
        val maxJoint = skeleton.count - 1

        // ---- Linear blend skinning: position + normal ----
        for (vi in 0 until vertCount) {
            val vx = basePos[vi * 3]
            val vy = basePos[vi * 3 + 1]
            val vz = basePos[vi * 3 + 2]
            val nx = if (hasNormals) baseNorm[vi * 3] else 0f
            val ny = if (hasNormals) baseNorm[vi * 3 + 1] else 0f
            val nz = if (hasNormals) baseNorm[vi * 3 + 2] else 0f

            var px = 0f
            var py = 0f
            var pz = 0f
            var nxo = 0f
            var nyo = 0f
            var nzo = 0f
            var weightSum = 0f

            for (k in 0 until 4) {
                val w = jointWeights[vi * 4 + k]
                // Near-zero weights are skipped and excluded from weightSum.
                if (w <= 0.001f) continue
                // Out-of-range joint indices clamp to the first or last joint instead of throwing.
                val j = jointIndices[vi * 4 + k].coerceIn(0, maxJoint)
                val m = j * 16

                // Column-major layout: the translation sits at m+12..m+14.
                px += w * (jointMatrices[m] * vx + jointMatrices[m + 4] * vy + jointMatrices[m + 8] * vz + jointMatrices[m + 12])
                py += w * (jointMatrices[m + 1] * vx + jointMatrices[m + 5] * vy + jointMatrices[m + 9] * vz + jointMatrices[m + 13])
                pz += w * (jointMatrices[m + 2] * vx + jointMatrices[m + 6] * vy + jointMatrices[m + 10] * vz + jointMatrices[m + 14])

                // Normals — use only rotation part of skinning matrix
                nxo += w * (jointMatrices[m] * nx + jointMatrices[m + 4] * ny + jointMatrices[m + 8] * nz)
                nyo += w * (jointMatrices[m + 1] * nx + jointMatrices[m + 5] * ny + jointMatrices[m + 9] * nz)
                nzo += w * (jointMatrices[m + 2] * nx + jointMatrices[m + 6] * ny + jointMatrices[m + 10] * nz)

                weightSum += w
            }

            // Fallback: vertices with (near) zero weight are left at their rest-pose
            // position and normal, so they stay visible instead of collapsing to the origin.
            if (weightSum < 0.001f) {
                outPos[vi * 3] = vx
                outPos[vi * 3 + 1] = vy
                outPos[vi * 3 + 2] = vz
                if (hasNormals) {
                    outNorm[vi * 3] = nx
                    outNorm[vi * 3 + 1] = ny
                    outNorm[vi * 3 + 2] = nz
                }
                continue
            }

            // Normalize by the weight sum
            val invSum = 1.0f / weightSum
            outPos[vi * 3] = px * invSum
            outPos[vi * 3 + 1] = py * invSum
            outPos[vi * 3 + 2] = pz * invSum

            // Normalize output normals (only if we actually generated skinned normals)
            if (hasNormals) {
                // Length in 3D. The floor avoids dividing by zero when the blended normals cancel
                // out.
                val nlen = hypot(hypot(nxo, nyo), nzo).coerceAtLeast(1e-6f)
                outNorm[vi * 3] = nxo / nlen
                outNorm[vi * 3 + 1] = nyo / nlen
                outNorm[vi * 3 + 2] = nzo / nlen
            }
        }

        // Parametric spine bend, AFTER LBS.
        if (spineBend > 0.0001f) {
            // Must run before the joint loop, since it sets bendZMin and bendK from this frame's
            // vertex Z range. Joints bend by the mesh's range, not their own.
            val preZ = FloatArray(vertCount) { outPos[it * 3 + 2] }
            bendSpine(outPos, vertCount, spineBend)
            if (hasNormals) for (vi in 0 until vertCount) {
                val t = bendPoint(preZ[vi])
                val bny = outNorm[vi * 3 + 1]
                val bnz = outNorm[vi * 3 + 2]
                outNorm[vi * 3 + 1] = bny * t[2] + bnz * t[3]
                outNorm[vi * 3 + 2] = bnz * t[2] - bny * t[3]
            }
            if (outWorldJointPositions != null) {
                val n = outWorldJointPositions.size / 3
                for (ji in 0 until n) {
                    val x = outWorldJointPositions[ji * 3]
                    val y = outWorldJointPositions[ji * 3 + 1]
                    val z = outWorldJointPositions[ji * 3 + 2]
                    val up = bendPoint(z)
                    outWorldJointPositions[ji * 3] = x
                    // X is kept. Y is scaled by cos and lifted by the arc offset, and Z is
                    // replaced by the arc position less y times sin, as for vertices.
                    outWorldJointPositions[ji * 3 + 1] = y * up[2] + up[1]
                    outWorldJointPositions[ji * 3 + 2] = up[0] - y * up[3]
                }
            }
        }

        // Vertical shift of vertices and world joints, after LBS + bend.
        if (groundShiftY != 0f) {
            // Starting at 1 with stride 3 touches only Y.
            var vi = 1
            while (vi < outPos.size) { outPos[vi] += groundShiftY; vi += 3 }
            if (outWorldJointPositions != null) {
                var ji = 1
                while (ji < outWorldJointPositions.size) { outWorldJointPositions[ji] += groundShiftY; ji += 3 }
            }
        }

        return Mesh3D(
            outPos,
            outNorm,
            baseMesh.indices,
            baseMesh.wireframeIndices,
            baseMesh.wireframeEdgeTriangles
        )
    }

    /** Per-point spine-bend transform shared by vertices and the joint wireframe. */
    private fun bendPoint(z: Float): FloatArray {
        // Example: zMin 0, zRange 2, bend 1 give bendK 1.3965. A point at z = 2 maps to Z ≈ 0.245
        // with Y offset ≈ 1.389. A point at zMin stays put.
        val rad = (z - bendZMin) * bendK
        val r = 1f / bendK
        // returns [outZ, outYoff, cos, sin]
        return floatArrayOf(bendZMin + sin(rad) * r, r * (1f - cos(rad)), cos(rad), sin(rad))
    }

    /**
     * Circular-arc spine bend in the Y-Z plane, anchored at the mesh's lowest Z.
     * `bend` 0..1 maps to a total arc angle of up to 2.793 rad over the Z range.
     * Each point rotates rigidly by its local arc angle so the surface does
     * not stretch.
     */
    private fun bendSpine(positions: FloatArray, vertCount: Int, bend: Float) {
        // With no vertices the range coerces to 0.001 and the loop below does nothing.
        var zMin = Float.MAX_VALUE
        var zMax = -Float.MAX_VALUE
        for (vi in 0 until vertCount) {
            val z = positions[vi * 3 + 2]
            if (z < zMin) zMin = z
            if (z > zMax) zMax = z
        }
        // The floor keeps bendK finite for a mesh that is flat in Z.
        val zRange = (zMax - zMin).coerceAtLeast(0.001f)
        val maxAngle = bend.coerceIn(0f, 1f) * 2.793f
        // Stored so the joint positions can be bent with the same arc afterwards.
        bendZMin = zMin; bendK = maxAngle / zRange
        for (vi in 0 until vertCount) {
            val y = positions[vi * 3 + 1]
            val t = bendPoint(positions[vi * 3 + 2])
            // y was read before this write, and bendPoint reads Z before Z is overwritten.
            positions[vi * 3 + 1] = y * t[2] + t[1]
            positions[vi * 3 + 2] = t[0] - y * t[3]
        }
    }

    /** Lowest Y across a mesh's vertices (0 if empty). */
    fun minYOf(mesh: Mesh3D): Float {
        val pos = mesh.positions
        var m = Float.MAX_VALUE
        var i = 1
        while (i < pos.size) { if (pos[i] < m) m = pos[i]; i += 3 }
        // The sentinel survives only when there is no vertex.
        return if (m == Float.MAX_VALUE) 0f else m
    }

    /** Lowest Y across the rest-pose vertices of [baseMesh] (0 if empty). */
    val restMinY: Float by lazy {
        val positions = baseMesh.positions
        var minY = Float.MAX_VALUE
        var i = 1
        while (i < positions.size) {
            val y = positions[i]
            if (y < minY) minY = y
            i += 3
        }
        if (minY == Float.MAX_VALUE) 0f else minY
    }
}
