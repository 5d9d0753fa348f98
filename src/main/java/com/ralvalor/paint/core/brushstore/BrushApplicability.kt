package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.KppHelper

import java.io.File

import org.json.JSONObject

/**
 * Which preset controls don't apply to a brush, derived from the preset's
 * own markup through the [PresetContext] predicates.
 * Results are cached per file path and reloaded when (mtime, size) change.
 */
object BrushApplicability {

    /** Why a control doesn't apply to a preset. */
    enum class Reason { MYPAINT, COLORSMUDGE_ONLY, NO_BRUSH_DEF, AUTO_TIP_ONLY }

    /**
     * An entry is reused only while both mtime and size still match the file on disk.
     */
    private data class Cached(val mtime: Long, val len: Long, val result: Map<ControlId, Reason>)

    private val cache = HashMap<String, Cached>()

    /** Why [id] can't apply to [ctx], or null when it can. */
    fun reason(id: ControlId, ctx: PresetContext): Reason? {
        /**
         * Order sets precedence: MyPaint outranks smudge, which outranks a missing brush
         * definition, and AUTO_TIP_ONLY covers the rest.
         */
        if (PresetPropertyMap.spec(id).applicable(ctx)) return null
        if (ctx.isMyPaint) return Reason.MYPAINT
        if (id in SMUDGE_IDS) return Reason.COLORSMUDGE_ONLY
        if (!ctx.hasBrushDef) return Reason.NO_BRUSH_DEF
        return Reason.AUTO_TIP_ONLY
    }

    /** Every control that doesn't apply to [ctx], with its [reason]. */
    fun inapplicable(ctx: PresetContext): Map<ControlId, Reason> =
        ControlId.entries.mapNotNull { id -> reason(id, ctx)?.let { id to it } }.toMap()

    /**
     * Builds the preset context from the preset bytes; `.myb` maps to the
     * MyPaint context. Null when no preset markup can be read.
     */
    fun contextOf(bytes: ByteArray, ext: String = "kpp"): PresetContext? =
        if (ext.equals("myb", true)) PresetContext.MYPAINT
        else KppHelper.readPresetXml(bytes, true)?.let { PresetContext.of(it) }

    /** Controls that don't apply to [name]'s preset; cached on (mtime,size). */
    @Synchronized
    fun forName(name: String): Map<ControlId, Reason> {
        // An empty map means every control applies, so an unset or inactive store hides nothing.
        val dir = BrushStoreBootstrap.presetDir ?: return emptyMap()
        if (!BrushStoreBootstrap.active) return emptyMap()
        val entry = BrushIdentity.entryForName(name)
        // A missing entry compares as false and falls through to the .kpp lookup. MyPaint presets
        // skip file reads and the cache.
        if (entry?.ext.equals("myb", ignoreCase = true)) return inapplicable(PresetContext.MYPAINT)
        val kpp = File(dir, "$name.kpp")
        if (!kpp.isFile) return emptyMap()
        val key = kpp.absolutePath
        val hit = cache[key]
        if (hit != null && hit.mtime == kpp.lastModified() && hit.len == kpp.length()) return hit.result
        // Unreadable markup returns early without caching, so the file is read again on every
        // call.
        val ctx = contextOf(kpp.readBytes()) ?: return emptyMap()
        val result = inapplicable(ctx)
        cache[key] = Cached(kpp.lastModified(), kpp.length(), result)
        return result
    }

    /** True when the managed preset's source provenance is migrated_possibly_modified. */
    fun possiblyModified(name: String): Boolean {
        val entry = BrushStoreBootstrap.managedEntry(name) ?: return false
        return PresetSnapshotStore.source(entry.id)?.optString("provenance") == "migrated_possibly_modified"
    }

    /** Smudge-family controls. */
    private val SMUDGE_IDS = setOf(
        ControlId.COLOR_RATE, ControlId.SMUDGE_LENGTH, ControlId.SMUDGE_MODE,
        ControlId.CURVE_SMUDGE_RATE, ControlId.CURVE_COLOR_RATE,
    )

    /**
     * Synchronized with forName so clearing can't interleave with a lookup's read-then-store on
     * the map.
     */
    @Synchronized
    fun clearCache() = cache.clear()
}
