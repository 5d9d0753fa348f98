package com.ralvalor.paint.model

/**
 * 一块骨骼的关节信息。
 * - [localMatrix]：相对父关节的变换
 * - [inverseBindMatrix]：逆绑定矩阵
 * - [children]：直接子骨骼索引
 * [localPos] 默认取 [localMatrix] 的平移分量（第 12、13、14 项）
 */
data class Joint3D(
    val index: Int,
    val name: String,
    val parentIndex: Int,
    val localMatrix: FloatArray, // column-major
    val inverseBindMatrix: FloatArray,
    val children: List<Int> = emptyList(),
    val localPos: FloatArray =
        floatArrayOf(localMatrix[12], localMatrix[13], localMatrix[14]),
)
