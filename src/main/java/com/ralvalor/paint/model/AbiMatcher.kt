/*
 * Picks which APK from a release's assets suits the device's ABI list, or builds a substitute
 * asset. selectBestApk keeps names ending in .apk, then ranks them with is64Bit and the
 * name-matching checks; buildFallbackApkAsset uses the same 64-bit test to choose a file name.
 */
package com.ralvalor.paint.model

object AbiMatcher {

    fun is64Bit(supportedAbis: Array<String>): Boolean {
        // Any entry containing "64" counts, so ["arm64-v8a","armeabi-v7a"] gives true and an empty
        // array gives false.
        return supportedAbis.any { it.contains("64") }
    }

    fun isArm32Asset(name: String): Boolean {
        val lower = name.lowercase()
        return lower.contains("armeabi-v7a") || lower.contains("armv7") || lower.contains("-v7a")
    }

    fun isArm64Asset(name: String): Boolean {
        val lower = name.lowercase()
        // Matching is by substring, so a name carrying both markers passes both this and
        // isArm32Asset.
        return lower.contains("arm64-v8a") || lower.contains("arm64") || lower.contains("-v8a")
    }

    fun selectBestApk(assets: List<ReleaseAsset>, supportedAbis: Array<String>): ReleaseAsset? {
        val apks = assets.filter { it.name.endsWith(".apk", ignoreCase = true) }
        // The .apk suffix check ignores case, so "App.APK" is kept.
        if (apks.isEmpty()) return null

        // The 32-bit branch has no last-resort pick, so it returns null when every APK name passes
        // isArm64Asset.
        if (is64Bit(supportedAbis)) {
            // 64-bit device: prefer arm64-v8a, fallback to universal (non-split) APK
            return apks.firstOrNull { isArm64Asset(it.name) }
                ?: apks.firstOrNull { !isArm32Asset(it.name) }
                ?: apks.firstOrNull()
        } else {
            // 32-bit device: prefer armeabi-v7a, avoid arm64-only APKs
            return apks.firstOrNull { isArm32Asset(it.name) }
                ?: apks.firstOrNull { !isArm64Asset(it.name) }
        }
    }

    fun buildFallbackApkAsset(tagName: String, supportedAbis: Array<String>): ReleaseAsset {
        val fileName = if (is64Bit(supportedAbis)) {
            "RalvalorPaint-$tagName.apk"
        } else {
            "RalvalorPaint-$tagName-armeabi-v7a.apk"
        }
        val url = "https://github.com/example-dev/RalvalorPaint/releases/download/$tagName/$fileName"
        // The size is fixed at 0 rather than measured.
        return ReleaseAsset(
            name = fileName,
            browserDownloadUrl = url,
            size = 0L,
            contentType = "application/vnd.android.package-archive",
        )
    }
}
