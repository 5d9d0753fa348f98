/*
 * Decodes a PMX model from a byte buffer into a SkinnedMesh3D by reading its sections strictly in
 * file order: header, model info, vertices, faces, textures, materials and bones. One cursor in
 * buf is shared by all the local reader functions. Every section must therefore be fully consumed,
 * even one whose data is discarded, so that the next section starts at the right offset. Vertex
 * positions, normals and skin data go into flat arrays. Bones become Joint3D entries plus a map
 * from canonical names to indices, and the result is assembled at the end.
 */
package com.ralvalor.paint.model

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

object PmxParser {

    fun parse(stream: InputStream): SkinnedMesh3D {
        // Loads the whole stream into memory; the byte overload then parses from a buffer wrapped
        // around that array.
        val bytes = stream.readBytes()
        return parse(bytes)
    }

    fun parse(bytes: ByteArray): SkinnedMesh3D {
        // All multi-byte values are read little-endian, and every get call below advances this one
        // shared position.
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

        // --- Header ---
        val magic = buf.getInt()
        // Input is rejected when its first four bytes don't equal PMX_MAGIC, before anything else
        // is read.
        if (magic != PMX_MAGIC) throw IllegalArgumentException("Invalid PMX magic: 0x${Integer.toHexString(magic)}")
        buf.getFloat() // version
        val globalCount = buf.get().toInt() and 0xFF
        // Slots 0 through 5 of the globals are read below, so fewer than six bytes is rejected;
        // any extra globals are consumed into g and ignored.
        if (globalCount < 6) throw IllegalArgumentException("Invalid PMX global count: $globalCount")
        val g = ByteArray(globalCount)
        buf.get(g)
        val encoding = g[0] // 0=UTF-16, 1=UTF-8
        val additionalUvCount = g[1].toInt()
        val vertexIdxSize = g[2].toInt()
        val textureIdxSize = g[3].toInt()
        // Slot 4 is read into g but not used here.
        val boneIdxSize = g[5].toInt()

        // An encoding flag of 1 selects UTF-8; any other value decodes strings as UTF-16LE.
        val charset: Charset = if (encoding == 1.toByte()) Charsets.UTF_8 else Charsets.UTF_16LE

        // A string is a 4-byte length followed by that many bytes; a zero or negative length gives
        // an empty string without reading further, and a length beyond the remaining bytes throws.
        fun readPmxStr(): String {
            val len = buf.getInt()
            if (len <= 0) return ""
            if (len > buf.remaining()) throw IllegalArgumentException("Invalid PMX string length: $len")
            val strBytes = ByteArray(len)
            buf.get(strBytes)
            return String(strBytes, charset)
        }

        // Reads a signed index of 1, 2 or 4 bytes, and any other size falls back to one byte; sign
        // extension turns a 1-byte 0xFF into -1.
        fun readIndex(size: Int): Int = when (size) {
            1 -> buf.get().toInt()
            2 -> buf.getShort().toInt()
            4 -> buf.getInt()
            else -> buf.get().toInt()
        }

        // Vertex indices are unsigned for 1 and 2 bytes, so 0xFF gives 255 and 0xFFFF gives 65535;
        // 4-byte values stay signed and are range-checked by the caller.
        fun readVertexIndex(size: Int): Int = when (size) {
            1 -> buf.get().toInt() and 0xFF
            2 -> buf.getShort().toInt() and 0xFFFF
            4 -> buf.getInt()
            else -> buf.get().toInt() and 0xFF
        }

        // Bounds a count by the bytes left, so no array is sized past what the input could hold:
        // with 370 bytes remaining and minItemBytes 37, counts above 10 throw, and so do negative
        // counts.
        fun readCount(minItemBytes: Int): Int {
            val count = buf.getInt()
            if (count < 0 || count > buf.remaining() / minItemBytes) {
                throw IllegalArgumentException("Invalid PMX element count: $count")
            }
            return count
        }

        // --- Model Info ---
        readPmxStr() // name jp
        readPmxStr() // name en
        readPmxStr() // comment jp
        readPmxStr() // comment en

        // --- Vertices ---
        val vertexCount = readCount(37)
        // The bound of 37 bytes per vertex is eight floats (position, normal, UV), one weight-type
        // byte and the edge-scale float; positions and normals take three floats per vertex, while
        // boneIdx and boneW take four slots.
        val positions = FloatArray(vertexCount * 3)
        val normals = FloatArray(vertexCount * 3)
        val boneIdx = IntArray(vertexCount * 4)
        val boneW = FloatArray(vertexCount * 4)
        for (i in boneIdx.indices) boneIdx[i] = 0
        for (i in boneW.indices) boneW[i] = 0f

        // Slots that a weight type doesn't fill keep bone 0 with weight 0, so every vertex has
        // exactly four influences in the output.
        for (vi in 0 until vertexCount) {
            // position (Z negated)
            val px = buf.getFloat(); val py = buf.getFloat(); val pz = -buf.getFloat()
            // Z is negated for positions and normals, which mirrors the model; the face loop swaps
            // two indices per triangle so the winding stays consistent with the mirrored geometry.
            positions[vi*3] = px; positions[vi*3+1] = py; positions[vi*3+2] = pz
            // normal (Z negated)
            val nx = buf.getFloat(); val ny = buf.getFloat(); val nz = -buf.getFloat()
            normals[vi*3] = nx; normals[vi*3+1] = ny; normals[vi*3+2] = nz
            // UV
            buf.getFloat(); buf.getFloat()
            // additional UV (vec4 each) — skip
            for (i in 0 until additionalUvCount * 4) buf.getFloat()

            // The weight type decides how many bone indices and weights follow; a value outside 0
            // to 4 reads nothing more and leaves all four weights at zero before the edge scale is
            // read.
            val weightType = buf.get().toInt() and 0xFF
            when (weightType) {
                0 -> { // BDEF1
                    val b = readIndex(boneIdxSize)
                    // coerceAtLeast(0) maps a negative index such as -1 to bone 0.
                    boneIdx[vi*4] = b.coerceAtLeast(0)
                    boneW[vi*4] = 1f
                }
                1 -> { // BDEF2
                    val b1 = readIndex(boneIdxSize)
                    val b2 = readIndex(boneIdxSize)
                    // Only the first bone's weight is stored in the file, and the second bone gets
                    // the remainder: w = 0.3 gives 0.3 and 0.7.
                    val w = buf.getFloat()
                    boneIdx[vi*4] = b1.coerceAtLeast(0)
                    boneIdx[vi*4+1] = b2.coerceAtLeast(0)
                    boneW[vi*4] = w; boneW[vi*4+1] = 1f - w
                }
                2 -> { // BDEF4
                    val b1 = readIndex(boneIdxSize); val b2 = readIndex(boneIdxSize)
                    val b3 = readIndex(boneIdxSize); val b4 = readIndex(boneIdxSize)
                    val w1 = buf.getFloat(); val w2 = buf.getFloat()
                    val w3 = buf.getFloat(); val w4 = buf.getFloat()
                    boneIdx[vi*4] = b1.coerceAtLeast(0); boneIdx[vi*4+1] = b2.coerceAtLeast(0)
                    boneIdx[vi*4+2] = b3.coerceAtLeast(0); boneIdx[vi*4+3] = b4.coerceAtLeast(0)
                    boneW[vi*4] = w1; boneW[vi*4+1] = w2; boneW[vi*4+2] = w3; boneW[vi*4+3] = w4
                }
                3 -> { // SDEF
                    val b1 = readIndex(boneIdxSize); val b2 = readIndex(boneIdxSize)
                    val w = buf.getFloat()
                    // C, R0, R1 vec3 — skip
                    for (i in 0 until 9) buf.getFloat()
                    // The nine SDEF vector floats are discarded, so these vertices are skinned as
                    // a plain two-bone blend.
                    boneIdx[vi*4] = b1.coerceAtLeast(0); boneIdx[vi*4+1] = b2.coerceAtLeast(0)
                    boneW[vi*4] = w; boneW[vi*4+1] = 1f - w
                }
                4 -> { // QDEF
                    val b1 = readIndex(boneIdxSize); val b2 = readIndex(boneIdxSize)
                    val b3 = readIndex(boneIdxSize); val b4 = readIndex(boneIdxSize)
                    val w1 = buf.getFloat(); val w2 = buf.getFloat()
                    val w3 = buf.getFloat(); val w4 = buf.getFloat()
                    // QDEF data is stored exactly like BDEF4.
                    boneIdx[vi*4] = b1.coerceAtLeast(0); boneIdx[vi*4+1] = b2.coerceAtLeast(0)
                    boneIdx[vi*4+2] = b3.coerceAtLeast(0); boneIdx[vi*4+3] = b4.coerceAtLeast(0)
                    boneW[vi*4] = w1; boneW[vi*4+1] = w2; boneW[vi*4+2] = w3; boneW[vi*4+3] = w4
                }
            }
            // The edge scale is read after every weight type so that the next vertex starts at the
            // right offset.
            buf.getFloat() // edge scale
        }

        // --- Faces ---
        val vertexIdxBytes = if (vertexIdxSize == 2 || vertexIdxSize == 4) vertexIdxSize else 1
        // readVertexIndex reads unknown sizes as one byte, so the count bound uses 1 for those
        // sizes too.
        val indexCount = readCount(vertexIdxBytes)
        // Indices form a plain triangle list, so their count must be a multiple of three.
        if (indexCount % 3 != 0) throw IllegalArgumentException("Invalid PMX index count: $indexCount")
        val indices = IntArray(indexCount)
        for (i in 0 until indexCount step 3) {
            val i0 = readVertexIndex(vertexIdxSize)
            val i1 = readVertexIndex(vertexIdxSize)
            val i2 = readVertexIndex(vertexIdxSize)
            // Any index outside 0 until vertexCount throws, so every stored index is valid for the
            // per-vertex arrays.
            if (i0 !in 0 until vertexCount || i1 !in 0 until vertexCount || i2 !in 0 until vertexCount) {
                throw IllegalArgumentException("Invalid PMX vertex index")
            }
            // Reverse winding
            indices[i] = i0; indices[i+1] = i2; indices[i+2] = i1
        }

        // --- Textures ---
        val texCount = buf.getInt()
        // Texture paths are read only to advance the cursor.
        for (i in 0 until texCount) readPmxStr()

        // --- Materials ---
        val matCount = buf.getInt()
        // Materials are parsed only to skip them; their fields must still be read in order,
        // because the strings and toon fields make the record length vary.
        for (i in 0 until matCount) {
            readPmxStr(); readPmxStr()
            for (j in 0 until 11) buf.getFloat() // diffuse, spec, specular strength, etc
            buf.get()
            for (j in 0 until 4) buf.getFloat() // edge
            buf.getFloat() // edge scale
            readIndex(textureIdxSize) // texture idx
            readIndex(textureIdxSize) // sphere tex idx
            buf.get() // sphere mode
            val toonShare = buf.get()
            // A shared-toon flag of 1 is followed by a one-byte index; any other value is followed
            // by an index of the texture index size.
            if (toonShare == 1.toByte()) buf.get() // shared toon idx
            else readIndex(textureIdxSize) // toon texture idx
            readPmxStr() // memo
            buf.getInt() // face vertex count
        }

        // --- Bones ---
        val boneCount = readCount(28)
        // The bound of 28 bytes is the smallest possible bone record. Joints are appended in file
        // order, so a joint's position in the list equals its bone index.
        val joints = ArrayList<Joint3D>(boneCount)
        // Maps canonical bone names to the index of the first bone that matches them.
        val bonesMap = HashMap<String, Int>()

        for (i in 0 until boneCount) {
            val nameJp = readPmxStr()
            val nameEn = readPmxStr()
            val bx = buf.getFloat(); val by = buf.getFloat(); val bz = -buf.getFloat()
            val parentIdx = readIndex(boneIdxSize)
            buf.getInt() // deform depth
            // Flag bits decide which optional blocks follow, and they are consumed in this order:
            // the tail (an index if 0x1 is set, otherwise an offset vector), the inherited index
            // and weight (0x100 or 0x200), the fixed axis, the local axis, the key and then the IK
            // data.
            val boneFlag = buf.getShort().toInt()

            if (boneFlag and 0x1 != 0) readIndex(boneIdxSize) // tail bone
            else { buf.getFloat(); buf.getFloat(); buf.getFloat() } // offset

            if (boneFlag and 0x300 != 0) { readIndex(boneIdxSize); buf.getFloat() } // inherited
            if (boneFlag and 0x400 != 0) { buf.getFloat(); buf.getFloat(); buf.getFloat() } // fixed axis
            if (boneFlag and 0x800 != 0) { repeat(6) { buf.getFloat() } } // local axis
            if (boneFlag and 0x2000 != 0) buf.getInt() // key
            if (boneFlag and 0x0020 != 0) {
                readIndex(boneIdxSize); buf.getInt()
                buf.getFloat() // limit angle
                // Each IK link is a bone index and a flag byte; a flag of 1 adds six limit floats.
                val ikLinkCount = buf.getInt()
                for (k in 0 until ikLinkCount) {
                    readIndex(boneIdxSize)
                    val hasLimit = buf.get()
                    if (hasLimit == 1.toByte()) repeat(6) { buf.getFloat() }
                }
            }

            // Only bones already in joints can be found as parents, so a parent index of -1 or a
            // later index gives null, and the local offset then equals the absolute position.
            val parent = joints.getOrNull(parentIdx)
            // The local translation is the offset from the parent's absolute position: a parent at
            // (0, 10, 0) and a bone at (0, 12, 0) give (0, 2, 0).
            val localX = bx - (parent?.localPos?.get(0) ?: 0f)
            val localY = by - (parent?.localPos?.get(1) ?: 0f)
            val localZ = bz - (parent?.localPos?.get(2) ?: 0f)
            val restMat = Math3D.translate(Math3D.identity(), localX, localY, localZ)
            // The inverse bind matrix moves the bone's absolute rest position back to the origin.
            val invBind = Math3D.translate(Math3D.identity(), -bx, -by, -bz)

            // nameEn is used when it is non-empty; otherwise the joint falls back to nameJp.
            val joint = Joint3D(
                index = i, name = if (nameEn.isNotEmpty()) nameEn else nameJp,
                parentIndex = parentIdx, localMatrix = restMat,
                inverseBindMatrix = invBind,
                localPos = floatArrayOf(bx, by, bz)
            )
            joints.add(joint)

            // Map common MMD bone names
            val key = "${nameJp}_${nameEn}".lowercase()
            // Both names are joined and lowercased, so the English substrings match regardless of
            // case. The first true branch wins, so branch order matters: the upperchest test comes
            // before the chest test, so a key that contains both isn't taken as chest. getOrPut
            // keeps the first bone that matches each canonical name.
            when {
                key.contains("頭") || key.contains("head") -> bonesMap.getOrPut("head") { i }
                (key.contains("首") && !key.contains("手首") && !key.contains("足首")) ||
                    key.contains("neck") -> bonesMap.getOrPut("neck") { i }
                key.contains("上半身2") || key.contains("upperchest") -> bonesMap.getOrPut("upperChest") { i }
                key.contains("上半身") || key.contains("chest") -> bonesMap.getOrPut("chest") { i }
                // Keys containing spine are mapped to hips as well.
                key.contains("下半身") || key.contains("spine") || key.contains("hips") -> bonesMap.getOrPut("hips") { i }
                key.contains("肩") && (key.contains("左") || key.contains("left")) -> bonesMap.getOrPut("leftShoulder") { i }
                key.contains("肩") && (key.contains("右") || key.contains("right")) -> bonesMap.getOrPut("rightShoulder") { i }
                key.contains("腕") && (key.contains("左") || key.contains("left")) -> bonesMap.getOrPut("leftUpperArm") { i }
                key.contains("腕") && (key.contains("右") || key.contains("right")) -> bonesMap.getOrPut("rightUpperArm") { i }
                (key.contains("ひじ") || key.contains("肘")) &&
                    (key.contains("左") || key.contains("left")) -> bonesMap.getOrPut("leftLowerArm") { i }
                (key.contains("ひじ") || key.contains("肘")) &&
                    (key.contains("右") || key.contains("right")) -> bonesMap.getOrPut("rightLowerArm") { i }
                key.contains("手首") && (key.contains("左") || key.contains("left")) -> bonesMap.getOrPut("leftHand") { i }
                key.contains("手首") && (key.contains("右") || key.contains("right")) -> bonesMap.getOrPut("rightHand") { i }
                // Keys containing 先 or 足首 are excluded here, so keys with 足首 fall through to the
                // foot branches.
                key.contains("足") && !key.contains("先") && !key.contains("足首") &&
                    (key.contains("左") || key.contains("left")) -> bonesMap.getOrPut("leftUpperLeg") { i }
                key.contains("足") && !key.contains("先") && !key.contains("足首") &&
                    (key.contains("右") || key.contains("right")) -> bonesMap.getOrPut("rightUpperLeg") { i }
                (key.contains("ひざ") || key.contains("膝")) &&
                    (key.contains("左") || key.contains("left")) -> bonesMap.getOrPut("leftLowerLeg") { i }
                (key.contains("ひざ") || key.contains("膝")) &&
                    (key.contains("右") || key.contains("right")) -> bonesMap.getOrPut("rightLowerLeg") { i }
                key.contains("足首") && (key.contains("左") || key.contains("left")) -> bonesMap.getOrPut("leftFoot") { i }
                key.contains("足首") && (key.contains("右") || key.contains("right")) -> bonesMap.getOrPut("rightFoot") { i }
            }
        }

        // Build wireframe
        val wireIndices = Mesh3D.extractWireframeIndices(indices)
        // Edge triangles come from the same reversed-winding triangle list and from the wire
        // indices derived from it.
        val edgeTriangles = Mesh3D.computeEdgeTriangles(indices, wireIndices)

        val mesh = Mesh3D(positions, normals, indices, wireIndices, edgeTriangles)
        val skeleton = Skeleton3D(joints, bonesMap)

        // boneIdx and boneW are parallel arrays with four entries per vertex, in the same vertex
        // order as positions.
        return SkinnedMesh3D(mesh, skeleton, boneIdx, boneW)
    }

    /**
     * Compared with the first little-endian int of the input.
     */
    private const val PMX_MAGIC = 0x20584D50
}
