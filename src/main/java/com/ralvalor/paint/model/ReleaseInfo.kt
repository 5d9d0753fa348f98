package com.ralvalor.paint.model

/** A published release found by the update check. */
data class ReleaseInfo(
    val tagName: String,
    val body: String = "",
    val assets: List<ReleaseAsset> = emptyList(),
)
