package com.ralvalor.paint.model

/**
 * Reusable working storage for mesh deformation, sized from the vertex and joint counts.
 * Joint-sized arrays always hold room for at least one joint.
 */
class DeformBuffer(
    val vertexCount: Int,
    jointCount: Int,
) {
    /** Deformed positions occupy [0, vertexCount * 3). */
    val positions: FloatArray = FloatArray(vertexCount * 3)

    /** Deformed normals occupy [0, vertexCount * 3). */
    val normals: FloatArray = FloatArray(vertexCount * 3)

    /** One 16-float skinning matrix per joint. */
    val skinningMatrices: FloatArray = FloatArray(jointCount.coerceAtLeast(1) * 16)

    /** Posed joints in world space, 16 floats each. */
    val worldMatrices: FloatArray = FloatArray(jointCount.coerceAtLeast(1) * 16)

    /** World-space joint translations (joint i at `[3i, 3i+1, 3i+2]`). */
    val worldJoints: FloatArray = FloatArray(jointCount.coerceAtLeast(1) * 3)
}
