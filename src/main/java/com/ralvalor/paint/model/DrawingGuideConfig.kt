package com.ralvalor.paint.model

/** Settings of the drawing guide: grid, isometric, perspective (2D vanishing points or 3D camera) and symmetry. */
data class DrawingGuideConfig(
    val mode: GuideMode = GuideMode.OFF,
    val colorHex: String = "#5B8DEF",
    val opacity: Float = 0.5f,
    val gridSize: Float = 100f,
    val assistedDrawing: Boolean = false,
    val perspective3d: Boolean = false,
    val perspectiveYawDeg: Float = 30f,
    val perspectivePitchDeg: Float = 15f,
    val perspectiveRollDeg: Float = 0f,
    val perspectiveFovDeg: Float = 60f,
    val perspectiveGridDensity: Int = 12,
    val perspectiveShowGround: Boolean = true,
    val perspectiveShowCube: Boolean = true,
    val perspectiveRayCount: Int = 18,
    val perspectiveVanishingPoints: List<Point2D> = emptyList(),
    val symmetryType: SymmetryType = SymmetryType.VERTICAL,
    val symmetryCenterX: Float = 0.5f,
    val symmetryCenterY: Float = 0.5f,
    val symmetryRotationDeg: Float = 0f,
)
