package com.ralvalor.paint.model

/**
 * 画布模板数据类
 */
data class CanvasTemplate(
    val id: String,
    val name: String,
    val category: String = "未分类",
    val filePath: String,
    val previewPath: String = "",
    val width: Int = 1080,
    val height: Int = 1920,
    val dpi: Int = 300,
    val layerCount: Int = 1,
    val description: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val isAnimation: Boolean = false,
)
