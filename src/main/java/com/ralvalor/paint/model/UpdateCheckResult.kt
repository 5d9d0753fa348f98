package com.ralvalor.paint.model

// ============================================================
// 更新检查结果类型
// ============================================================

/** 更新检查结果 */
sealed class UpdateCheckResult {
    /** 发现新版本 */
    data class NewVersion(val release: ReleaseInfo) : UpdateCheckResult()

    /** 当前已是最新版本 */
    data object AlreadyLatest : UpdateCheckResult()

    /** 检查失败 */
    data class Error(val message: String) : UpdateCheckResult()
}
