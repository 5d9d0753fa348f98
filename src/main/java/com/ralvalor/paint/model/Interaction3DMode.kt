/*
 * Enumerates four interaction modes for 3D manipulation: rotate, pan, light and bone.
 */
package com.ralvalor.paint.model

enum class Interaction3DMode { ROTATE, PAN, LIGHT, BONE }
