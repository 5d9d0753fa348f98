package com.ralvalor.paint.model

/**
 * Return a new Skeleton3D with each named joint's local translation shifted by
 * its offset (rotated by the transpose of the parent's world rotation), and each
 * joint's inverse-bind translation reduced by the offsets accumulated along its
 * chain of ancestors.
 *
 * The 3x3 rotation (orientation/scale) of the local matrix is preserved; only
 * the translation column changes.
 * Empty offsets or a cyclic hierarchy → returns this unchanged.
 */
fun Skeleton3D.withRestOffsets(offsets: Map<String, FloatArray>): Skeleton3D {
    // Returns the same instance, not a copy.
    if (offsets.isEmpty()) return this
    val n = joints.size
    // Iterative topological order (index) so a parent's world is final first.
    val order = IntArray(n)
    // A joint whose parentIndex lies outside 0 until n counts as a root.
    val hasParent = IntArray(n)
    val byParent = Array(n) { ArrayList<Int>() }
    for (i in 0 until n) {
        val p = joints[i].parentIndex
        if (p in 0 until n) { hasParent[i] = 1; byParent[p].add(i) }
    }
    // Breadth-first from the roots, so every parent is placed before its children. Each joint has
    // one parent, so none is queued twice.
    val queue = ArrayDeque<Int>()
    for (i in 0 until n) if (hasParent[i] == 0) queue.addLast(i)
    var cnt = 0
    while (queue.isNotEmpty()) {
        val cur = queue.removeFirst()
        order[cnt++] = cur
        for (c in byParent[cur]) queue.addLast(c)
    }
    // Joints on a parent cycle are never reached from a root.
    if (cnt != n) return this // must be acyclic

    // World matrices built from the unshifted locals. Only their rotation parts are read below.
    val totalWorld = FloatArray(n * 16)
    val pivots = FloatArray(n * 3)
    val newLocals = arrayOfNulls<FloatArray>(n)
    val newInverseBinds = arrayOfNulls<FloatArray>(n)

    for (k in 0 until n) {
        val i = order[k]
        val j = joints[i]
        val p = j.parentIndex
        val pk = if (p in 0 until n) p * 16 else -1
        if (pk >= 0) {
            Math3D.multiplyMMInto(totalWorld, i * 16, totalWorld, pk, j.localMatrix, 0)
        } else {
            System.arraycopy(j.localMatrix, 0, totalWorld, i * 16, 16)
        }

        val off = offsets[j.name]
        val pivotBase = if (p in 0 until n) p * 3 else -1

        // Own offset expressed in the parent's frame (transpose of the parent world
        // rotation); roots take the offset as is. A joint with no offset gets none.
        val ox = off?.get(0) ?: 0f
        val oy = off?.get(1) ?: 0f
        val oz = off?.get(2) ?: 0f
        var rx = 0f; var ry = 0f; var rz = 0f
        if (off != null) {
            if (pk >= 0) {
                val m = totalWorld
                // Each row dots a column of the parent world rotation with the offset. That is the
                // transpose product in column-major layout.
                rx = m[pk] * ox + m[pk + 1] * oy + m[pk + 2] * oz
                ry = m[pk + 4] * ox + m[pk + 5] * oy + m[pk + 6] * oz
                rz = m[pk + 8] * ox + m[pk + 9] * oy + m[pk + 10] * oz
            } else {
                rx = ox; ry = oy; rz = oz
            }
        }
        // Accumulated (unrotated) offsets along the chain of ancestors.
        val pvx = if (pivotBase >= 0) pivots[pivotBase] else 0f
        val pvy = if (pivotBase >= 0) pivots[pivotBase + 1] else 0f
        val pvz = if (pivotBase >= 0) pivots[pivotBase + 2] else 0f
        // Accumulates even for joints without an offset, so descendants inherit their ancestors'
        // totals.
        pivots[i * 3] = pvx + ox
        pivots[i * 3 + 1] = pvy + oy
        pivots[i * 3 + 2] = pvz + oz

        // Keep orientation, add the parent-local offset to the translation.
        newLocals[i] = j.localMatrix.copyOf().also {
            if (off != null) {
                it[12] += rx
                it[13] += ry
                it[14] += rz
            }
        }
        // Subtract the accumulated offset from the inverse-bind translation.
        newInverseBinds[i] = j.inverseBindMatrix.copyOf().also { b ->
            val px = pivots[i * 3]; val py = pivots[i * 3 + 1]; val pz = pivots[i * 3 + 2]
            if (px != 0f || py != 0f || pz != 0f) {
                // Example: a parent offset (0,1,0) and a child offset (0,0.5,0) lower the child's
                // inverse-bind translation by (0,1.5,0).
                b[12] -= px; b[13] -= py; b[14] -= pz
            }
        }
    }

    val newJoints = ArrayList<Joint3D>(n)
    for (i in 0 until n) {
        val j = joints[i]
        newJoints.add(
            j.copy(
                localMatrix = newLocals[i] ?: j.localMatrix,
                inverseBindMatrix = newInverseBinds[i] ?: j.inverseBindMatrix,
                children = j.children // indices unchanged
            )
        )
    }
    // Joint order and indices are unchanged, and humanoidMapping is reused as is.
    return Skeleton3D(newJoints, humanoidMapping)
}
