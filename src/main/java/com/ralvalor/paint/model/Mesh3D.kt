/*
 * Builds indexed triangle meshes. Primitives, the OBJ reader and the posed figures all end in
 * fromTriangles, which sums face normals per vertex and derives the unique edges and each edge's
 * neighbouring triangles. A posed figure walks its rig in list order and builds a matrix per bone
 * from its parent's matrix, its offset and its Euler angles. Each bone's ellipsoid parts are moved
 * through that matrix, then merged into one index space by offsetting indices. Positions and
 * normals hold three floats per vertex, and indices hold three entries per triangle.
 */
package com.ralvalor.paint.model

import java.io.BufferedReader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Triangle mesh: xyz positions and normals per vertex, triangle index triples, the unique
 * edges as index pairs ([wireframeIndices]) and, per edge, the two triangles that share it
 * ([wireframeEdgeTriangles], -1 where an edge has only one).
 */
class Mesh3D(
    val positions: FloatArray,
    val normals: FloatArray,
    val indices: IntArray,
    val wireframeIndices: IntArray,
    val wireframeEdgeTriangles: IntArray,
) {
    val vertexCount: Int get() = positions.size / 3

    companion object {
        /** Unique undirected edges of the triangles, two indices each, in first-seen order. */
        fun extractWireframeIndices(indices: IntArray): IntArray {
            // Each edge is keyed with the smaller index in the high 32 bits and the larger in the
            // low 32, so (3,7) and (7,3) share one key.
            val seen = HashSet<Long>()
            val out = ArrayList<Int>()
            var t = 0
            // Only whole triples are read; one or two trailing indices are ignored.
            while (t + 2 < indices.size) {
                for (e in 0 until 3) {
                    val a = indices[t + e]; val b = indices[t + (e + 1) % 3]
                    val key = minOf(a, b).toLong() shl 32 or maxOf(a, b).toLong()
                    // add returns false for a key already seen, so an edge shared by two triangles
                    // is kept once, in the direction first met.
                    if (seen.add(key)) { out.add(a); out.add(b) }
                }
                t += 3
            }
            return out.toIntArray()
        }

        /** For each edge of [wireIndices], the indices of the (up to two) triangles using it. */
        fun computeEdgeTriangles(indices: IntArray, wireIndices: IntArray): IntArray {
            // Maps each edge key, packed the same way as in extractWireframeIndices, to its edge
            // number e; the output slots for that edge are 2e and 2e+1.
            val edgeOf = HashMap<Long, Int>(wireIndices.size)
            for (e in 0 until wireIndices.size / 2) {
                val a = wireIndices[e * 2]; val b = wireIndices[e * 2 + 1]
                edgeOf[minOf(a, b).toLong() shl 32 or maxOf(a, b).toLong()] = e
            }
            // An edge used by only one triangle keeps -1 in its second slot.
            val out = IntArray(wireIndices.size) { -1 }
            for (tri in 0 until indices.size / 3) {
                for (k in 0 until 3) {
                    val a = indices[tri * 3 + k]; val b = indices[tri * 3 + (k + 1) % 3]
                    val e = edgeOf[minOf(a, b).toLong() shl 32 or maxOf(a, b).toLong()] ?: continue
                    // The first triangle met fills slot 2e and the second fills 2e+1; any further
                    // triangle on that edge is dropped. Example: triangles 0 (0,1,2) and 1 (0,2,3)
                    // share edge (0,2), which gets 0 then 1.
                    if (out[e * 2] < 0) out[e * 2] = tri else if (out[e * 2 + 1] < 0) out[e * 2 + 1] = tri
                }
            }
            return out
        }

        /** Builds a mesh from positions and indices, with smooth normals and its edges. */
        fun fromTriangles(positions: FloatArray, indices: IntArray): Mesh3D {
            val n = FloatArray(positions.size)
            var t = 0
            while (t + 2 < indices.size) {
                val a = indices[t] * 3; val b = indices[t + 1] * 3; val c = indices[t + 2] * 3
                val ux = positions[b] - positions[a]; val uy = positions[b + 1] - positions[a + 1]; val uz = positions[b + 2] - positions[a + 2]
                val vx = positions[c] - positions[a]; val vy = positions[c + 1] - positions[a + 1]; val vz = positions[c + 2] - positions[a + 2]
                // Cross product of the two edges from a. Its length is twice the triangle's area,
                // so larger triangles weigh more in the summed normal, and its direction follows
                // the winding a, b, c.
                val nx = uy * vz - uz * vy; val ny = uz * vx - ux * vz; val nz = ux * vy - uy * vx
                // Shared vertices average the normals of their triangles; vertices duplicated per
                // face, as on the cube, keep separate normals.
                for (v in intArrayOf(a, b, c)) { n[v] += nx; n[v + 1] += ny; n[v + 2] += nz }
                t += 3
            }
            for (v in 0 until n.size / 3) {
                // The floor of 1e-6 keeps a vertex used by no triangle, or only by degenerate
                // ones, at zero instead of dividing by zero.
                val len = hypot(hypot(n[v * 3], n[v * 3 + 1]), n[v * 3 + 2]).coerceAtLeast(1e-6f)
                n[v * 3] /= len; n[v * 3 + 1] /= len; n[v * 3 + 2] /= len
            }
            val wire = extractWireframeIndices(indices)
            return Mesh3D(positions, n, indices, wire, computeEdgeTriangles(indices, wire))
        }

        /** Wavefront OBJ: `v` lines and `f` lines (polygons fanned into triangles, negative indices allowed). */
        fun parseObj(reader: BufferedReader): Mesh3D {
            // Face indices refer only to the vertices read before that face line.
            val pos = ArrayList<Float>()
            val idx = ArrayList<Int>()
            reader.forEachLine { raw ->
                val parts = raw.trim().split(Regex("\\s+"))
                when (parts[0]) {
                    "v" -> if (parts.size >= 4) for (k in 1..3) pos.add(parts[k].toFloatOrNull() ?: 0f)
                    "f" -> {
                        // count resolves negative, relative indices: with 10 vertices read, -1
                        // becomes index 9.
                        val count = pos.size / 3
                        // Only the text before the first '/' is used, so texture and normal
                        // indices are ignored. Unparsable entries are dropped, and positive
                        // indices are 1-based.
                        val face = parts.drop(1).mapNotNull { p ->
                            val i = p.substringBefore('/').toIntOrNull() ?: return@mapNotNull null
                            if (i < 0) count + i else i - 1
                        }.filter { it in 0 until count }
                        // Fans around the first vertex: five indices p0..p4 give (p0,p1,p2),
                        // (p0,p2,p3) and (p0,p3,p4). Fewer than three valid indices add nothing.
                        for (k in 1 until face.size - 1) { idx.add(face[0]); idx.add(face[k]); idx.add(face[k + 1]) }
                    }
                }
            }
            // Normals in the file are not read; fromTriangles computes them.
            return fromTriangles(pos.toFloatArray(), idx.toIntArray())
        }

        fun createCube(size: Float): Mesh3D {
            val h = size / 2f
            val pos = ArrayList<Float>(); val idx = ArrayList<Int>()
            // Four vertices per face so each face keeps its own flat normal.
            val faces = arrayOf(
                floatArrayOf(-h, -h, h, h, -h, h, h, h, h, -h, h, h),
                floatArrayOf(h, -h, -h, -h, -h, -h, -h, h, -h, h, h, -h),
                floatArrayOf(-h, -h, -h, -h, -h, h, -h, h, h, -h, h, -h),
                floatArrayOf(h, -h, h, h, -h, -h, h, h, -h, h, h, h),
                floatArrayOf(-h, h, h, h, h, h, h, h, -h, -h, h, -h),
                floatArrayOf(-h, -h, -h, h, -h, -h, h, -h, h, -h, -h, h),
            )
            for (f in faces) {
                // base is the face's first vertex; triangles (0,1,2) and (0,2,3) split the quad
                // along its 0 to 2 diagonal.
                val base = pos.size / 3
                f.forEach { pos.add(it) }
                idx.addAll(listOf(base, base + 1, base + 2, base, base + 2, base + 3))
            }
            return fromTriangles(pos.toFloatArray(), idx.toIntArray())
        }

        fun createSphere(radius: Float, rings: Int, segments: Int): Mesh3D =
            ellipsoid(Part(0f, 0f, 0f, radius, radius, radius), rings, segments).let { (p, i) -> fromTriangles(p, i) }

        fun createCylinder(radius: Float, height: Float, segments: Int): Mesh3D {
            val pos = ArrayList<Float>(); val idx = ArrayList<Int>()
            val h = height / 2f
            // segments+1 columns, so the last column repeats angle 0 at 2π. Each column adds a
            // bottom vertex then a top one, so column s holds indices 2s and 2s+1.
            for (s in 0..segments) {
                val a = (2 * PI * s / segments).toFloat()
                pos.addAll(listOf(cos(a) * radius, -h, sin(a) * radius, cos(a) * radius, h, sin(a) * radius))
            }
            for (s in 0 until segments) {
                val b = s * 2
                // Two triangles per side quad between columns s and s+1, which have bottom b, top
                // b+1, next bottom b+2 and next top b+3.
                idx.addAll(listOf(b, b + 1, b + 3, b, b + 3, b + 2))
            }
            // Caps: a centre vertex each, fanned to their own rim copies.
            for ((y, flip) in listOf(-h to true, h to false)) {
                // Each cap gets its own centre and rim copies, so cap normals are not averaged
                // with side normals.
                val centre = pos.size / 3
                pos.addAll(listOf(0f, y, 0f))
                for (s in 0..segments) {
                    val a = (2 * PI * s / segments).toFloat()
                    pos.addAll(listOf(cos(a) * radius, y, sin(a) * radius))
                }
                for (s in 0 until segments) {
                    // The windings differ so that the cross product in fromTriangles points toward
                    // -y on the bottom cap and +y on the top.
                    if (flip) idx.addAll(listOf(centre, centre + 1 + s, centre + 2 + s))
                    else idx.addAll(listOf(centre, centre + 2 + s, centre + 1 + s))
                }
            }
            return fromTriangles(pos.toFloatArray(), idx.toIntArray())
        }

        /** A plain head: skull, jaw and neck as joined ellipsoids. */
        fun createHeadMannequin(): Mesh3D = merge(
            listOf(
                Part(0f, 0.25f, 0f, 0.9f, 1.0f, 0.95f),
                Part(0f, -0.45f, 0.15f, 0.62f, 0.5f, 0.62f),
                Part(0f, -1.05f, -0.1f, 0.38f, 0.55f, 0.38f),
            ).map { ellipsoid(it, 14, 18) }
        )

        /**
         * Jointed mannequin in the pose that [PosePresets.buildEulerMap] gives for [posePreset] and
         * [jointAngles] (humanoid bone names). [isGirl] gives narrower shoulders and wider hips.
         */
        fun createAnimeMannequin(isGirl: Boolean, posePreset: String, jointAngles: Map<String, Float>): Mesh3D {
            // sh is the x offset of the upper arms from the chest joint; the chest part's half
            // width is 0.05 less.
            val sh = if (isGirl) 0.34f else 0.42f
            val hip = if (isGirl) 0.2f else 0.17f
            // Parents precede children, because posed reads a parent's matrix when it places the
            // child. A bone whose parent is not yet placed starts as a root.
            val rig = listOf(
                Bone("spine", null, 0f, 0.9f, 0f, listOf(Part(0f, 0.3f, 0f, 0.3f, 0.32f, 0.2f))),
                Bone("chest", "spine", 0f, 0.45f, 0f, listOf(Part(0f, 0.25f, 0f, sh - 0.05f, 0.3f, 0.22f))),
                Bone("head", "chest", 0f, 0.62f, 0f, listOf(Part(0f, 0.05f, 0f, 0.07f, 0.1f, 0.07f), Part(0f, 0.3f, 0.02f, 0.22f, 0.26f, 0.23f))),
                Bone("leftUpperArm", "chest", sh, 0.45f, 0f, listOf(Part(0f, -0.22f, 0f, 0.08f, 0.24f, 0.08f))),
                Bone("leftLowerArm", "leftUpperArm", 0f, -0.46f, 0f, listOf(Part(0f, -0.24f, 0f, 0.07f, 0.26f, 0.07f))),
                Bone("rightUpperArm", "chest", -sh, 0.45f, 0f, listOf(Part(0f, -0.22f, 0f, 0.08f, 0.24f, 0.08f))),
                Bone("rightLowerArm", "rightUpperArm", 0f, -0.46f, 0f, listOf(Part(0f, -0.24f, 0f, 0.07f, 0.26f, 0.07f))),
                Bone("leftUpperLeg", "spine", hip, 0f, 0f, listOf(Part(0f, -0.24f, 0f, 0.12f, 0.3f, 0.12f))),
                Bone("leftLowerLeg", "leftUpperLeg", 0f, -0.5f, 0f, listOf(Part(0f, -0.24f, 0f, 0.09f, 0.28f, 0.09f), Part(0f, -0.5f, 0.07f, 0.08f, 0.05f, 0.14f))),
                Bone("rightUpperLeg", "spine", -hip, 0f, 0f, listOf(Part(0f, -0.24f, 0f, 0.12f, 0.3f, 0.12f))),
                Bone("rightLowerLeg", "rightUpperLeg", 0f, -0.5f, 0f, listOf(Part(0f, -0.24f, 0f, 0.09f, 0.28f, 0.09f), Part(0f, -0.5f, 0.07f, 0.08f, 0.05f, 0.14f))),
            )
            // -0.9 cancels the spine's y offset of 0.9, so the spine joint lands at y = 0.
            return posed(rig, PosePresets.buildEulerMap(if (isGirl) "anime_girl" else "anime_boy", posePreset, jointAngles), -0.9f)
        }

        /** Four-legged cat in the pose that [PosePresets.buildEulerMap] gives for the cat rig names. */
        fun createCatModel(posePreset: String, jointAngles: Map<String, Float>): Mesh3D {
            // The four limbs share these part lists. The paw's second part is a flat foot below
            // the lower leg, pushed slightly toward +z.
            val leg = listOf(Part(0f, -0.16f, 0f, 0.06f, 0.18f, 0.06f))
            val paw = listOf(Part(0f, -0.15f, 0f, 0.05f, 0.17f, 0.05f), Part(0f, -0.32f, 0.03f, 0.06f, 0.04f, 0.08f))
            val rig = listOf(
                Bone("spine_01", null, 0f, 0.62f, -0.3f, listOf(Part(0f, 0f, 0.15f, 0.2f, 0.2f, 0.3f))),
                Bone("spine_02", "spine_01", 0f, 0f, 0.3f, listOf(Part(0f, 0f, 0.1f, 0.19f, 0.19f, 0.25f))),
                Bone("spine_03", "spine_02", 0f, 0f, 0.3f, listOf(Part(0f, 0.02f, 0.05f, 0.18f, 0.19f, 0.2f))),
                Bone("head", "spine_03", 0f, 0.15f, 0.25f, listOf(Part(0f, 0.05f, 0.08f, 0.16f, 0.14f, 0.15f),
                    Part(0.09f, 0.19f, 0.05f, 0.04f, 0.07f, 0.03f), Part(-0.09f, 0.19f, 0.05f, 0.04f, 0.07f, 0.03f))),
                Bone("shoulder_L", "spine_03", 0.12f, -0.1f, 0.1f, leg),
                Bone("elbow_L", "shoulder_L", 0f, -0.32f, 0f, paw),
                Bone("shoulder_R", "spine_03", -0.12f, -0.1f, 0.1f, leg),
                Bone("elbow_R", "shoulder_R", 0f, -0.32f, 0f, paw),
                Bone("hip_L", "spine_01", 0.12f, -0.08f, 0f, leg),
                Bone("knee_L", "hip_L", 0f, -0.32f, 0f, paw),
                Bone("hip_R", "spine_01", -0.12f, -0.08f, 0f, leg),
                Bone("knee_R", "hip_R", 0f, -0.32f, 0f, paw),
                Bone("tail_01", "spine_01", 0f, 0.05f, -0.15f, listOf(Part(0f, 0.05f, -0.22f, 0.04f, 0.04f, 0.25f))),
            )
            // -0.62 cancels spine_01's y offset, putting the root joint at y = 0.
            return posed(rig, PosePresets.buildEulerMap("cat", posePreset, jointAngles), -0.62f)
        }

        private class Part(val x: Float, val y: Float, val z: Float, val rx: Float, val ry: Float, val rz: Float)

        /** A joint at (x, y, z) from its parent's joint, carrying parts placed relative to it. */
        private class Bone(val name: String, val parent: String?, val x: Float, val y: Float, val z: Float, val parts: List<Part>)

        /**
         * UV grid of (rings+1) by (segments+1) vertices, with the poles and seam duplicated. Rings
         * 14 and segments 18 give 285 vertices and 504 triangles.
         */
        private fun ellipsoid(p: Part, rings: Int, segments: Int): Pair<FloatArray, IntArray> {
            val pos = FloatArray((rings + 1) * (segments + 1) * 3)
            var k = 0
            for (r in 0..rings) {
                val phi = PI * r / rings
                for (s in 0..segments) {
                    val th = 2 * PI * s / segments
                    pos[k++] = p.x + (sin(phi) * cos(th)).toFloat() * p.rx
                    pos[k++] = p.y + cos(phi).toFloat() * p.ry
                    pos[k++] = p.z + (sin(phi) * sin(th)).toFloat() * p.rz
                }
            }
            val idx = ArrayList<Int>()
            for (r in 0 until rings) for (s in 0 until segments) {
                // a is in row r and column s, and b is the vertex below it in row r+1. At the
                // poles one triangle per cell has two equal corners and adds nothing to the
                // normals.
                val a = r * (segments + 1) + s; val b = a + segments + 1
                idx.addAll(listOf(a, a + 1, b, a + 1, b + 1, b))
            }
            return pos to idx.toIntArray()
        }

        /**
         * Appends positions and shifts each piece's indices by the vertex count so far. Pieces
         * share no vertices.
         */
        private fun merge(pieces: List<Pair<FloatArray, IntArray>>): Mesh3D {
            val pos = ArrayList<Float>(); val idx = ArrayList<Int>()
            for ((p, i) in pieces) {
                val base = pos.size / 3
                p.forEach { pos.add(it) }
                i.forEach { idx.add(it + base) }
            }
            return fromTriangles(pos.toFloatArray(), idx.toIntArray())
        }

        /** Places every bone's parts through its chain of joint rotations (pitch about x, yaw about y, roll about z). */
        private fun posed(rig: List<Bone>, euler: Map<String, FloatArray>, shiftY: Float): Mesh3D {
            // Holds each placed bone's 4×4 matrix by name, for its children to build on.
            val world = HashMap<String, FloatArray>()
            val pieces = ArrayList<Pair<FloatArray, IntArray>>()
            for (bone in rig) {
                var m = Math3D.translate(bone.parent?.let { world[it] } ?: Math3D.translate(Math3D.identity(), 0f, shiftY, 0f), bone.x, bone.y, bone.z)
                // A bone missing from euler keeps its parent's orientation. Rotations apply e[1]
                // about y, then e[0] about x, then e[2] about z.
                euler[bone.name]?.let { e ->
                    m = Math3D.rotate(m, e[1], 0f, 1f, 0f)
                    m = Math3D.rotate(m, e[0], 1f, 0f, 0f)
                    m = Math3D.rotate(m, e[2], 0f, 0f, 1f)
                }
                world[bone.name] = m
                for (part in bone.parts) {
                    // Parts of posed figures use a coarser 10×14 grid.
                    val (p, i) = ellipsoid(part, 10, 14)
                    for (v in 0 until p.size / 3) {
                        val x = p[v * 3]; val y = p[v * 3 + 1]; val z = p[v * 3 + 2]
                        // m is read column-major: entries 0–2, 4–6 and 8–10 are the axes and 12–14
                        // the translation, applied to each vertex as a point.
                        p[v * 3] = m[0] * x + m[4] * y + m[8] * z + m[12]
                        p[v * 3 + 1] = m[1] * x + m[5] * y + m[9] * z + m[13]
                        p[v * 3 + 2] = m[2] * x + m[6] * y + m[10] * z + m[14]
                    }
                    pieces.add(p to i)
                }
            }
            return merge(pieces)
        }
    }
}
