package com.ralvalor.paint.core

import android.content.Context
import com.ralvalor.paint.core.brushstore.BrushDiagnostics
import com.ralvalor.paint.core.brushstore.BrushStoreBootstrap
import com.ralvalor.paint.core.brushstore.EffectivePresetBuilder
import java.io.File

/**
 * Single source of export bytes and tip names for brush presets.
 *
 * Managed presets go through [EffectivePresetBuilder]; everything else is read
 * from disk or assets with the legacy overlay applied.
 */
object BrushExportSource {

    /**
     * The effective .kpp bytes for [name]: managed presets are built by
     * [EffectivePresetBuilder]; other presets come from [presetDir] or an
     * asset, with the [legacy] overlay applied on top. Returns null when
     * nothing resolves - such a preset is not exportable.
     */
    fun effectiveBytes(
        name: String,
        presetDir: File,
        legacy: BrushParams?,
        asset: (String) -> ByteArray?
    ): ByteArray? {
        // A managed entry whose build returns null falls through to the disk and asset lookup
        // instead of returning null.
        BrushStoreBootstrap.managedEntry(name)?.let { entry ->
            EffectivePresetBuilder.buildFor(entry.id)?.let { return it }
        }
        // A file in presetDir wins over the bundled asset; if neither exists the whole call
        // returns null.
        val base = File(presetDir, "$name.kpp").let { f ->
            if (f.isFile) f.readBytes() else asset("paintoppresets/$name.kpp") ?: return null
        }
        return if (legacy != null) KppHelper.updateKppBytes(base, name, legacy) else base
    }

    /**
     * The tip asset name referenced by the export. Managed presets use the tip
     * recorded in their bytes; others prefer [legacy]'s non-blank tip asset.
     */
    fun tipName(name: String, bytes: ByteArray, legacy: BrushParams?): String =
        if (BrushStoreBootstrap.managedEntry(name) != null) {
            KppHelper.extractTipAssetFilename(bytes)
        } else {
            // A blank legacy tip counts as absent and falls back to the tip in the bytes.
            legacy?.tipAsset?.takeIf { it.isNotBlank() }
                ?: KppHelper.extractTipAssetFilename(bytes)
        }

    /** Reader over a context's assets; yields null when the asset can't be read. */
    fun assetReader(ctx: Context): (String) -> ByteArray? = { path ->
        try {
            ctx.assets.open(path).use { it.readBytes() }
        } catch (e: Exception) {
            // Any failure, including a missing asset, becomes null, so effectiveBytes treats the
            // preset as not exportable.
            null
        }
    }

    /** Stage [bytes] as `stagingDir/$name.kpp`. */
    fun stage(name: String, bytes: ByteArray, stagingDir: File): File {
        stagingDir.mkdirs()
        // Overwrites any earlier staged file with the same name.
        val file = File(stagingDir, "$name.kpp").apply { writeBytes(bytes) }
        BrushDiagnostics.log("export_stage",
            "name" to name, "md5" to BrushDiagnostics.md5(bytes))
        return file
    }
}
