package com.ralvalor.paint.core.stylus

/**
 * 4维状态 (位置, 速度, 加速度, 加加速度) 的一维卡尔曼滤波器
 * 使用平坦数组与手写矩阵乘法实现，不依赖第三方矩阵库。
 */
class KalmanFilter4D(
    private val sigmaProcess: Double = 0.01,
    private val sigmaMeasurement: Double = 1.0
) {
    // 平坦状态估计数组 4x1 向量 X
    val x = DoubleArray(4)
    
    private val p = DoubleArray(16) // Covariance Matrix 4x4
    
    // System Noise Covariance Matrix 4x4
    private val q = DoubleArray(16)
    
    // Temporary buffers for calculations to avoid allocations in `predict()` and `update()`
    private val tempFp = DoubleArray(16)
    private val tempIkh = DoubleArray(16)
    private val tempIkhP = DoubleArray(16)
    private val kGain = DoubleArray(4)

    init {
        // Init System Noise Q
        val qScale = sigmaProcess
        // Q is sigmaProcess times the outer product of qBase with itself, so q[i*4+j] =
        // sigmaProcess*qBase[i]*qBase[j]; with defaults q[0] = 0.01*0.16*0.16 = 0.000256.
        val qBase = doubleArrayOf(0.16, 0.5, 1.0, 1.0)
        for(i in 0 until 4) {
            for(j in 0 until 4) {
                q[i * 4 + j] = qScale * qBase[i] * qBase[j]
            }
        }
        
        reset(0.0)
    }

    fun reset(initialValue: Double = 0.0) {
        // A NaN or infinite start value falls back to 0.0, so the state never starts non-finite.
        x[0] = initialValue.takeIf { !it.isNaN() && !it.isInfinite() } ?: 0.0
        x[1] = 0.0
        x[2] = 0.0
        x[3] = 0.0
        
        // Init P = Identity
        java.util.Arrays.fill(p, 0.0)
        p[0] = 1.0
        p[5] = 1.0
        p[10] = 1.0
        p[15] = 1.0
    }

    fun predict() {
        // State Transition Matrix F (4x4), dt = 1:
        // x_next = x + v + 0.5 * a + 0.16 * j
        // v_next = v + a + 0.5 * j
        // a_next = a + j
        val x0 = x[0]
        val x1 = x[1]
        val x2 = x[2]
        val x3 = x[3]
        
        x[0] = x0 + x1 + 0.5 * x2 + 0.16 * x3
        x[1] = x1 + x2 + 0.5 * x3
        x[2] = x2 + x3
        x[3] = x3
        
        // P = F * P * F^T + Q
        val multFP = tempFp
        // F*P goes into tempFp first because p still has to be read whole; row-major,
        // multFP[r*4+i] = (F*P)[r][i].
        for(i in 0 until 4) {
             val p0 = p[i]; val p1 = p[i + 4]; val p2 = p[i + 8]; val p3 = p[i + 12]
             multFP[i] = p0 + p1 + 0.5 * p2 + 0.16 * p3
             multFP[i + 4] = p1 + p2 + 0.5 * p3
             multFP[i + 8] = p2 + p3
             multFP[i + 12] = p3
        }
        for(i in 0 until 4) {
             val f0 = multFP[i * 4]; val f1 = multFP[i * 4 + 1]; val f2 = multFP[i * 4 + 2]; val f3 = multFP[i * 4 + 3]
             p[i * 4] = f0 + f1 + 0.5 * f2 + 0.16 * f3 + q[i * 4]
             p[i * 4 + 1] = f1 + f2 + 0.5 * f3 + q[i * 4 + 1]
             p[i * 4 + 2] = f2 + f3 + q[i * 4 + 2]
             p[i * 4 + 3] = f3 + q[i * 4 + 3]
        }
    }

    /**
     * A NaN or infinite z is skipped, leaving the predicted state and covariance unchanged.
     */
    fun update(z: Double) {
        if (z.isNaN() || z.isInfinite()) return

        val y = z - x[0]
        val s = p[0] + sigmaMeasurement
        // The denominator is clamped so 1/s stays finite. After reset and one predict with
        // defaults, s = 2.275856 + 1.0, so kGain[0] ≈ 0.695.
        val sSafe = if (s < 1e-9) 1e-9 else s
        val invS = 1.0 / sSafe

        // The gain is copied out before p is overwritten below, since it must come from the prior
        // covariance.
        kGain[0] = p[0] * invS
        kGain[1] = p[4] * invS
        kGain[2] = p[8] * invS
        kGain[3] = p[12] * invS
        
        // x = x + K * y
        for(i in 0 until 4) x[i] += kGain[i] * y
        
        // Build I - K * H
        for(i in 0 until 16) tempIkh[i] = 0.0
        
        // H is [1, 0, 0, 0]
        tempIkh[0] = 1.0 - kGain[0]
        tempIkh[4] = -kGain[1]
        tempIkh[8] = -kGain[2]
        tempIkh[12] = -kGain[3]
        tempIkh[5] = 1.0
        tempIkh[10] = 1.0
        tempIkh[15] = 1.0
        
        // P = (I - K*H) * P * [(I-K*H)^T] + K * R * K^T
        for(r in 0 until 4) {
            for(c in 0 until 4) {
                var sum = 0.0
                for(k in 0 until 4) sum += tempIkh[r*4+k] * p[k*4+c]
                tempIkhP[r*4+c] = sum
            }
        }
        
        for(r in 0 until 4) {
            for(c in 0 until 4) {
                var sum = 0.0
                // tempIkh[c*4+k] reads (I-KH) transposed.
                for(k in 0 until 4) sum += tempIkhP[r*4+k] * tempIkh[c*4+k]
                sum += kGain[r] * kGain[c] * sigmaMeasurement
                p[r*4+c] = sum
            }
        }
        
        // Make symmetric
        for(i in 0 until 4) {
            // Averaging off-diagonal pairs removes rounding drift that would make P asymmetric.
            for(j in (i + 1) until 4) {
                val sym = (p[i*4+j] + p[j*4+i]) * 0.5
                p[i*4+j] = sym
                p[j*4+i] = sym
            }
        }
    }
}
