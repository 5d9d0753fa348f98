package com.ralvalor.paint.core.brushstore

import java.io.File

/**
 * Boot orchestration for the managed preset store. The order is:
 *
 *   open stores → factory sync → migration → materialize effective presets.
 */
object BrushStoreBootstrap {

    const val STORE_DIR = "brush_store"
    private const val STAMP_FILE = "factory_stamp"

    @Volatile var active: Boolean = false
        private set

    /** The preset directory of the last successful [run]. */
    @Volatile var presetDir: File? = null
        private set

    @Volatile var storeRootDir: File? = null
        private set

    fun storeRoot(filesDir: File): File = File(filesDir, STORE_DIR)

    fun openStores(storeRoot: File) {
        // The directory must exist before the stores open and later write files under it.
        storeRoot.mkdirs()
        PresetSnapshotStore.open(storeRoot)
        BrushOverrideStore.open(storeRoot)
        BrushIdentity.open(storeRoot)
    }

    /** md5 over `sorted (name:md5)` lines — order-independent.
     *  Filter to factory-manageable extensions before calling. */
    fun factoryVersion(files: Map<String, ByteArray>): String =
        files.keys.sorted().joinToString("\n") { name ->
            "$name:${BrushDiagnostics.md5(files.getValue(name))}"
        }.toByteArray().let(BrushDiagnostics::md5)

    /** Factory-eligible names only: `.kpp` and `.myb`, case-insensitive. */
    fun isFactoryPreset(fileName: String): Boolean =
        fileName.endsWith(".kpp", ignoreCase = true) ||
            fileName.endsWith(".myb", ignoreCase = true)

    /**
     * Boot-time factory install. When the current factory directory exists
     * and the stored stamp equals [installStamp], only the builtin identities
     * are ensured. Otherwise [readAssets] is read, and a new factory version
     * is installed when its hash differs from the current one or its directory is gone; builtin
     * identities are ensured and the stamp is written.
     * Returns `(factoryVersion, installed)`.
     */
    fun syncFactory(
        storeRoot: File,
        installStamp: String,
        readAssets: () -> Map<String, ByteArray>,
    ): Pair<String, Boolean> {
        val stampFile = File(storeRoot, STAMP_FILE)
        val current = PresetSnapshotStore.currentFactoryVersion()
        // This fast path only applies when the current factory directory is still on disk. Then
        // readAssets is never called.
        if (current != null && PresetSnapshotStore.factoryDir(current).isDirectory) {
            val previous = stampFile.takeIf { it.exists() }?.readText()?.trim()
            if (previous == installStamp) {
                // A null listing counts as empty, which retires every builtin identity.
                ensureBuiltinIdentities(PresetSnapshotStore.factoryDir(current).list()?.toList() ?: emptyList())
                return current to false
            }
        }
        // Non-preset assets are dropped before hashing, so they never change the version.
        val assets = readAssets().filterKeys(::isFactoryPreset)
        val version = factoryVersion(assets)
        // If the hash is unchanged and its directory is still on disk, nothing is reinstalled.
        // Identities are still refreshed and the stamp is rewritten.
        val installed = version != current || !PresetSnapshotStore.factoryDir(version).isDirectory
        if (installed) {
            PresetSnapshotStore.installFactory(version, assets)
            PresetSnapshotStore.setCurrentFactoryVersion(version)
            // Let the migrator react to the factory change; a failure is
            // logged and does not abort the install.
            if (current != null && PresetSnapshotStore.factoryDir(current).isDirectory) {
                runCatching { BuiltinSnapshotMigrator.onFactoryChanged(current, version) }
                    .onFailure { BrushDiagnostics.log("upgrade_failed", "err" to "$it") }
            }
            // Only the new and previous versions are kept. setOfNotNull drops current when it is
            // null.
            PresetSnapshotStore.pruneFactory(setOfNotNull(version, current))
            BrushDiagnostics.log("factory_install", "version" to version, "previous" to current, "files" to assets.size)
        }
        ensureBuiltinIdentities(assets.keys)
        // The stamp is written last. If anything fails earlier, the next boot skips the fast path
        // and retries.
        AtomicFiles.writeText(stampFile, installStamp)
        return version to installed
    }

    /**
     * Register factory-eligible names as builtin identities (only those
     * differing from the registered entry), then remove builtin identities
     * that are no longer among the given names.
     */
    fun ensureBuiltinIdentities(fileNames: Collection<String>) {
        val factoryEntries = fileNames.filter(::isFactoryPreset).map { fileName ->
            val key = fileName.substringBeforeLast('.')
            BrushIdentity.Entry(
                BrushIdentity.builtinId(key),
                key,
                fileName.substringAfterLast('.').lowercase(),
                BrushIdentity.Kind.BUILTIN,
            )
        }
        // Only new or changed entries are registered. Unchanged ones are skipped.
        BrushIdentity.registerAll(factoryEntries.filter { BrushIdentity.entry(it.id) != it })
        // Retire builtin rows whose file is no longer shipped.
        val shipped = factoryEntries.mapTo(HashSet()) { it.id }
        for (entry in BrushIdentity.all()) {
            if (entry.kind == BrushIdentity.Kind.BUILTIN && entry.id !in shipped) {
                BrushIdentity.remove(entry.id)
                BrushDiagnostics.log("builtin_removed", "id" to entry.id)
            }
        }
    }

    /**
     * The managed-store startup: open the stores, sync the factory presets,
     * run [migrate], then materialize effective presets into [presetDir].
     * The store becomes active only when [enabled] is set and [migrate]
     * returns true; any failure leaves it inactive with a log.
     * Returns whether the store became active.
     */
    fun run(
        filesDir: File,
        presetDir: File,
        enabled: Boolean,
        installStamp: String,
        readAssets: () -> Map<String, ByteArray>,
        migrate: () -> Boolean,
    ): Boolean {
        // Cleared first, so a disabled, failed or unmigrated rerun makes managedEntry return null.
        active = false
        if (!enabled) {
            BrushDiagnostics.log("store_disabled")
            return false
        }
        return try {
            val started = System.nanoTime()
            val root = storeRoot(filesDir)
            openStores(root)
            // Fresh install: no factory version yet, checked before
            // syncFactory sets one.
            val fresh = PresetSnapshotStore.currentFactoryVersion() == null
            val (version, _) = syncFactory(root, installStamp, readAssets)
            // Fresh installs only; failures are ignored.
            if (fresh) {
                runCatching { BuiltinSnapshotMigrator.logDrift(presetDir, version) }
            }
            if (!migrate()) {
                BrushDiagnostics.log("store_inactive", "reason" to "migration_not_done")
                return false
            }
            val seeded = EffectivePresetBuilder.materializeAll(presetDir)
            // These are set only on success. After a later failure they keep the previous run's
            // values while active is false.
            this.presetDir = presetDir
            storeRootDir = root
            active = true
            val written = seeded.count { it.written }
            BrushDiagnostics.log(
                "store_ready",
                "presets" to seeded.size,
                "written" to written,
                "ms" to (System.nanoTime() - started) / 1_000_000,
            )
            true
        } catch (t: Throwable) {
            // Errors are caught as well, so run never throws and the store stays inactive.
            BrushDiagnostics.log("store_failed", "err" to "$t")
            false
        }
    }

    fun resetForTest() {
        active = false
        presetDir = null
        storeRootDir = null
        // The stores' in-memory contents are not cleared here.
        PresetReadback.clearBaselineCache()
    }

    /** Resolve a file name to its managed preset entry: a `.kpp`
     *  identity that has a snapshot in [PresetSnapshotStore]. Null when
     *  inactive or the name is not managed. */
    fun managedEntry(name: String): BrushIdentity.Entry? {
        if (!active) return null
        val entry = BrushIdentity.entryForName(name) ?: return null
        // Only .kpp identities are managed. A .myb name returns null even when it has a snapshot.
        if (!entry.ext.equals("kpp", ignoreCase = true)) return null
        if (!PresetSnapshotStore.has(entry.id)) return null
        return entry
    }
}
