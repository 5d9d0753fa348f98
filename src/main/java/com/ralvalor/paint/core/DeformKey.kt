/*
 * Bundles model type, pose preset, joint angles and offsets with value equality.
 */
package com.ralvalor.paint.core

internal data class DeformKey(val modelType: String, val posePreset: String, val jointAngles: Map<String, Float>, val restOffsets: String = "")
