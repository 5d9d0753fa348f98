/*
 * Builds and combines 4×4 matrices held as 16-float column-major arrays, with translation in
 * elements 12–14. The helpers that return an array allocate a new result and leave their inputs
 * unchanged, while the Into variants write 16 values at an offset in a caller's buffer. translate,
 * scale and rotate post-multiply, so the added transform acts on vertices before the existing one.
 */
package com.ralvalor.paint.model

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.tan

object Math3D {
    fun identity(): FloatArray = floatArrayOf(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    )

    /**
     * Returns lhs × rhs: the loop index is really the row, and each pass dots that row of lhs with
     * every column of rhs.
     */
    fun multiplyMM(lhs: FloatArray, rhs: FloatArray): FloatArray {
        val result = FloatArray(16)
        for (column in 0 until 4) {
            val lhs0 = lhs[column]
            val lhs1 = lhs[column + 4]
            val lhs2 = lhs[column + 8]
            val lhs3 = lhs[column + 12]
            result[column] = lhs0 * rhs[0] + lhs1 * rhs[1] + lhs2 * rhs[2] + lhs3 * rhs[3]
            result[column + 4] = lhs0 * rhs[4] + lhs1 * rhs[5] + lhs2 * rhs[6] + lhs3 * rhs[7]
            result[column + 8] = lhs0 * rhs[8] + lhs1 * rhs[9] + lhs2 * rhs[10] + lhs3 * rhs[11]
            result[column + 12] = lhs0 * rhs[12] + lhs1 * rhs[13] + lhs2 * rhs[14] + lhs3 * rhs[15]
        }
        return result
    }

    fun identityInto(out: FloatArray, outOff: Int) {
        for (i in 0 until 16) out[outOff + i] = 0f
        out[outOff + 0] = 1f
        out[outOff + 5] = 1f
        out[outOff + 10] = 1f
        out[outOff + 15] = 1f
    }

    /**
     * Each row of a is cached before the same row of out is written, so out may be the same range
     * as a; b is reread on every pass, so out must not share storage with b.
     */
    fun multiplyMMInto(
        out: FloatArray,
        outOff: Int,
        a: FloatArray,
        aOff: Int,
        b: FloatArray,
        bOff: Int
    ) {
        for (column in 0 until 4) {
            val a0 = a[aOff + column]
            val a1 = a[aOff + column + 4]
            val a2 = a[aOff + column + 8]
            val a3 = a[aOff + column + 12]
            out[outOff + column] = a0 * b[bOff + 0] + a1 * b[bOff + 1] + a2 * b[bOff + 2] + a3 * b[bOff + 3]
            out[outOff + column + 4] = a0 * b[bOff + 4] + a1 * b[bOff + 5] + a2 * b[bOff + 6] + a3 * b[bOff + 7]
            out[outOff + column + 8] = a0 * b[bOff + 8] + a1 * b[bOff + 9] + a2 * b[bOff + 10] + a3 * b[bOff + 11]
            out[outOff + column + 12] = a0 * b[bOff + 12] + a1 * b[bOff + 13] + a2 * b[bOff + 14] + a3 * b[bOff + 15]
        }
    }

    fun rotationMatrixInto(out: FloatArray, outOff: Int, angleDegrees: Float, x: Float, y: Float, z: Float) {
        val angleRadians = Math.toRadians(angleDegrees.toDouble()).toFloat()
        val cosTheta = cos(angleRadians)
        val sinTheta = sin(angleRadians)
        // The clamp avoids dividing by zero; with a zero axis the unit components become zero,
        // leaving only cos θ on the diagonal and zeros elsewhere in the upper 3×3.
        val invLength = 1f / hypot(hypot(x, y), z).coerceAtLeast(1e-6f)
        val ux = x * invLength
        val uy = y * invLength
        val uz = z * invLength
        val omc = 1f - cosTheta
        // Axis-angle terms with omc = 1 − cos θ; 90° about (0,0,1) puts 0, 1, −1, 0 in elements 0,
        // 1, 4, 5, turning +x into +y.
        out[outOff + 0] = cosTheta + ux * ux * omc
        out[outOff + 1] = ux * uy * omc + uz * sinTheta
        out[outOff + 2] = ux * uz * omc - uy * sinTheta
        out[outOff + 3] = 0f
        out[outOff + 4] = uy * ux * omc - uz * sinTheta
        out[outOff + 5] = cosTheta + uy * uy * omc
        out[outOff + 6] = uy * uz * omc + ux * sinTheta
        out[outOff + 7] = 0f
        out[outOff + 8] = uz * ux * omc + uy * sinTheta
        out[outOff + 9] = uz * uy * omc - ux * sinTheta
        out[outOff + 10] = cosTheta + uz * uz * omc
        out[outOff + 11] = 0f
        out[outOff + 12] = 0f
        out[outOff + 13] = 0f
        out[outOff + 14] = 0f
        out[outOff + 15] = 1f
    }

    fun perspective(fovyDegrees: Float, aspect: Float, zNear: Float, zFar: Float): FloatArray {
        // f is the cotangent of half the vertical field of view, so 90° gives f = 1; the x scale
        // is further divided by aspect.
        val f = 1f / tan(Math.toRadians(fovyDegrees.toDouble()) / 2f).toFloat()
        // nf is negative when zNear < zFar, which maps eye z = −zNear to depth −1 and −zFar to +1;
        // the −1 in element 11 copies −z into w for the perspective divide.
        val nf = 1f / (zNear - zFar)
        return floatArrayOf(
            f / aspect, 0f, 0f, 0f,
            0f, f, 0f, 0f,
            0f, 0f, (zFar + zNear) * nf, -1f,
            0f, 0f, (2f * zFar * zNear) * nf, 0f
        )
    }

    fun ortho(left: Float, right: Float, bottom: Float, top: Float, near: Float, far: Float): FloatArray {
        val result = FloatArray(16)
        // Maps left..right and bottom..top to −1..1 and negates z; for example left −2 and right 2
        // give element 0 = 0.5 and element 12 = 0.
        val lr = 1f / (right - left)
        val bt = 1f / (top - bottom)
        val nf = 1f / (far - near)
        result[0] = 2f * lr
        result[5] = 2f * bt
        result[10] = -2f * nf
        result[12] = -(right + left) * lr
        result[13] = -(top + bottom) * bt
        result[14] = -(far + near) * nf
        result[15] = 1f
        return result
    }

    fun lookAt(
        eyeX: Float,
        eyeY: Float,
        eyeZ: Float,
        centerX: Float,
        centerY: Float,
        centerZ: Float,
        upX: Float,
        upY: Float,
        upZ: Float
    ): FloatArray {
        var fx = centerX - eyeX
        var fy = centerY - eyeY
        var fz = centerZ - eyeZ
        var invNorm = 1f / hypot(hypot(fx, fy), fz).coerceAtLeast(1e-6f)
        fx *= invNorm
        fy *= invNorm
        fz *= invNorm

        // Side vector s = forward × up; the clamp keeps the division finite when up is parallel to
        // forward.
        var sx = fy * upZ - fz * upY
        var sy = fz * upX - fx * upZ
        var sz = fx * upY - fy * upX
        invNorm = 1f / hypot(hypot(sx, sy), sz).coerceAtLeast(1e-6f)
        sx *= invNorm
        sy *= invNorm
        sz *= invNorm

        val ux = sy * fz - sz * fy
        val uy = sz * fx - sx * fz
        val uz = sx * fy - sy * fx

        // The rows of this column-major literal are s, u and −f, so the camera looks down its own
        // −z; translating by −eye afterwards moves the eye to the origin.
        val view = floatArrayOf(
            sx, ux, -fx, 0f,
            sy, uy, -fy, 0f,
            sz, uz, -fz, 0f,
            0f, 0f, 0f, 1f
        )
        return translate(view, -eyeX, -eyeY, -eyeZ)
    }

    fun translate(m: FloatArray, x: Float, y: Float, z: Float): FloatArray {
        val result = m.copyOf()
        for (i in 0 until 4) {
            // Computes m × T: the first three columns, weighted by x, y and z, are added to the
            // fourth.
            result[12 + i] += m[i] * x + m[4 + i] * y + m[8 + i] * z
        }
        return result
    }

    fun scale(m: FloatArray, x: Float, y: Float, z: Float): FloatArray {
        val result = FloatArray(16)
        for (i in 0 until 4) {
            result[i] = m[i] * x
            result[4 + i] = m[4 + i] * y
            result[8 + i] = m[8 + i] * z
            result[12 + i] = m[12 + i]
        }
        return result
    }

    fun rotate(m: FloatArray, angleDegrees: Float, x: Float, y: Float, z: Float): FloatArray {
        val a = Math.toRadians(angleDegrees.toDouble()).toFloat()
        val c = cos(a)
        val s = sin(a)
        val axisLength = hypot(hypot(x, y), z)
        // A degenerate axis leaves the matrix unrotated.
        if (axisLength < 1e-6f) {
            return m.copyOf()
        }
        val invLength = 1f / axisLength
        val ux = x * invLength
        val uy = y * invLength
        val uz = z * invLength
        val omc = 1f - c
        val matrix = floatArrayOf(
            c + ux * ux * omc, uy * ux * omc + uz * s, uz * ux * omc - uy * s, 0f,
            ux * uy * omc - uz * s, c + uy * uy * omc, uz * uy * omc + ux * s, 0f,
            ux * uz * omc + uy * s, uy * uz * omc - ux * s, c + uz * uz * omc, 0f,
            0f, 0f, 0f, 1f
        )
        // Uses the same axis-angle matrix as rotationMatrixInto, applied on the right, so the
        // rotation happens in m's local frame.
        return multiplyMM(m, matrix)
    }

    fun calculateLightDirection(yawDegrees: Float, pitchDegrees: Float): FloatArray {
        val rxTheta = Math.toRadians(yawDegrees.toDouble())
        val ryTheta = Math.toRadians(pitchDegrees.toDouble())
        val cosPitch = cos(ryTheta).toFloat()
        val lightX = (sin(rxTheta) * cosPitch).toFloat()
        val lightY = sin(ryTheta).toFloat()
        val lightZ = (cos(rxTheta) * cosPitch).toFloat()
        val baseMix = 0.7f
        val bias = 0.35f
        val x = lightX
        val y = lightY
        // Scaling z by 0.7 and adding 0.35 before renormalising tilts the light towards +z: yaw
        // 90° and pitch 0 give (1, 0, 0.35), normalised to about (0.944, 0, 0.330), while yaw 0
        // stays at (0, 0, 1).
        val z = lightZ * baseMix + bias
        val length = hypot(hypot(x, y), z).coerceAtLeast(1e-6f)
        return floatArrayOf(x / length, y / length, z / length)
    }
}
