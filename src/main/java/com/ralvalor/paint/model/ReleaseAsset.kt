package com.ralvalor.paint.model

/** A downloadable file of a release. */
data class ReleaseAsset(
    val name: String,
    val browserDownloadUrl: String,
    val size: Long,
    val contentType: String,
)
