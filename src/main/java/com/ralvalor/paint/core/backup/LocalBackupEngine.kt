/*
 * Packs the app's private drawing files and SharedPreferences values into a ZIP archive, and reads
 * such archives back. Export scans the category folders under filesDir and builds a BackupManifest
 * that hashes every project and autosave file; it then writes manifest.json first, the three
 * preference JSON entries next and the data files last, reporting progress per file. inspectBackup
 * reads only the manifest and lists local projects and presets that have the same path.
 * restoreBackup walks every entry once, streams selected files into place through a temp file and
 * a replace callback, and holds the preference JSON in memory until the walk ends.
 */
package com.ralvalor.paint.core.backup

import android.content.Context
import android.system.Os
import com.ralvalor.paint.model.BackupPreferenceKeys
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import android.content.SharedPreferences

/**
 * 本地 ZIP 备份引擎。
 *
 * 将应用私有文件目录中的画作工程、自动保存草稿、笔刷、参考图与字体，以及 SharedPreferences
 * 打包成 ZIP 备份文件，并可从备份中恢复。
 *
 * 恢复数据时，每个 entry 先流式写入目标目录中的临时文件，落盘后再通过替换回调
 * （默认 [android.system.Os.rename]）移动到目标路径。
 *
 * 压缩包内目录结构：
 * ```
 * manifest.json                                   — 清单与索引配置
 * data/projects/<相对路径>.revp                   — 画布工程文件 (.revp)
 * data/autosave/<相对路径>.revp                   — 自动保存草稿文件 (.revp)
 * data/brushes/presets/<名>.kpp                   — 笔刷预设 (.kpp)
 * data/brushes/tips/<名>                          — 笔刷笔尖
 * data/brushes/patterns/<名>                      — 笔刷纹理
 * data/references/project_references/<相对路径>   — 工程参考图
 * data/references/ref_images/<相对路径>           — 参考图
 * data/fonts/<名>                                 — 字体
 * data/palettes.json                              — 自定义调色盘与最近使用颜色
 * data/preferences.json                           — 全局偏好设置
 * data/shortcuts_stylus.json                      — 快捷键绑定与数位笔参数
 * ```
 */
object LocalBackupEngine {

    // ═════════════════════════════════════════════════════════════
    //  常量
    // ═════════════════════════════════════════════════════════════

    const val MANIFEST_ENTRY = "manifest.json"
    

    /**
     * These entry names are shared by createBackup and restoreBackup; restore matches them by
     * exact string equality, so both sides must use the same values.
     */
    const val PREFERENCES_ENTRY = "data/preferences.json"
    const val PALETTES_ENTRY = "data/palettes.json"
    const val SHORTCUTS_ENTRY = "data/shortcuts_stylus.json"

    /** SharedPreferences 文件名 */
    const val PREFS_NAME = "paint_prefs"

    /** 备份中排除的敏感 key 列表 */
    val EXCLUDED_PREF_KEYS = setOf(
        "sync_password_enc",   // 加密的同步密码
        "sync_last_backup",    // 同步状态
    )

    // ═════════════════════════════════════════════════════════════
    //  分类估算
    // ═════════════════════════════════════════════════════════════

    /**
     * 单个备份分类的数据规模估算结果。
     */
    data class CategoryEstimate(
        val count: Int,
        val totalBytes: Long,
        val description: String
    )

    /**
     * Reads every stored value of the paint_prefs file through getAll and uses context.filesDir,
     * then delegates to the File-based overload below.
     */
    fun estimateCategory(
        context: Context,
        category: BackupCategory
    ): CategoryEstimate {
        return estimateCategory(
            filesDir = context.filesDir,
            prefsMap = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).all,
            category = category
        )
    }

    /**
     * 扫描指定分类对应目录的实际数据规模。
     */
    fun estimateCategory(
        filesDir: File,
        prefsMap: Map<String, *>,
        category: BackupCategory
    ): CategoryEstimate {
        // Each file branch scans the same folders with the same filters that createBackup uses for
        // that category, so counts match what would be exported; the preference-only categories
        // report 0 bytes because no size is measured for them.
        return when (category) {
            BackupCategory.PROJECTS -> {
                val files = scanFiles(File(filesDir, "projects")) { it.name.endsWith(".revp", ignoreCase = true) }
                CategoryEstimate(files.size, files.sumOf { it.length() }, "${files.size} 个画作工程")
            }
            BackupCategory.AUTOSAVE -> {
                val files = scanFiles(File(filesDir, "autosave")) { it.name.endsWith(".revp", ignoreCase = true) }
                CategoryEstimate(files.size, files.sumOf { it.length() }, "${files.size} 个自动保存草稿")
            }
            BackupCategory.BRUSHES -> {
                // Brushes merge three folders: presets filtered by .kpp, and tips and patterns
                // with no filter. For example, 3 presets, 5 tips and 2 patterns give a count of
                // 10, and the description shows 3 presets and 7 tips/patterns.
                val presets = scanFiles(File(filesDir, "paintoppresets")) { it.name.endsWith(".kpp", ignoreCase = true) }
                val tips = scanFiles(File(filesDir, "brushes"))
                val patterns = scanFiles(File(filesDir, "patterns"))
                val total = presets.size + tips.size + patterns.size
                CategoryEstimate(total, presets.sumOf { it.length() } + tips.sumOf { it.length() } + patterns.sumOf { it.length() }, "${presets.size} 个预设, ${tips.size + patterns.size} 个笔尖纹理")
            }
            BackupCategory.PALETTES -> {
                // userPalettes is held as a JSON array string. A missing key defaults to "[]", and
                // text that does not parse makes runCatching yield null, so the count falls to 0
                // instead of throwing.
                val paletteJson = prefsMap["userPalettes"] as? String ?: "[]"
                val palettes = runCatching { org.json.JSONArray(paletteJson) }.getOrNull()
                val count = palettes?.length() ?: 0
                CategoryEstimate(count, 0L, "$count 个自定义色板")
            }
            BackupCategory.SETTINGS_LAYOUT -> {
                // This is the number of all keys in the preferences map, including the keys that
                // createBackup leaves out of preferences.json.
                val count = prefsMap.size
                CategoryEstimate(count, 0L, "通用偏好、UI布局与主题设置")
            }
            BackupCategory.SHORTCUTS_STYLUS -> {
                val shortcutJson = prefsMap["shortcut_bindings"] as? String ?: "{}"
                val stylusCount = prefsMap.keys.count { BackupPreferenceKeys.isStylus(it) }
                // The count is the number of top-level keys in shortcut_bindings plus the number
                // of stylus keys. For example, 4 bindings and 3 stylus keys give 7; if the
                // bindings text fails to parse, only the 3 stylus keys are counted.
                val shortcuts = runCatching { org.json.JSONObject(shortcutJson) }.getOrNull()?.length()?.plus(stylusCount) ?: stylusCount
                CategoryEstimate(shortcuts, 0L, "$shortcuts 组快捷键与按键绑定")
            }
            BackupCategory.REFERENCES_FONTS -> {
                // References come from two folders concatenated into one list, and fonts are kept
                // apart so the description can show both numbers.
                val refs = scanFiles(File(filesDir, "project_references")) +
                    scanFiles(File(filesDir, "ref_images"))
                val fonts = scanFiles(File(filesDir, "fonts"))
                val total = refs.size + fonts.size
                CategoryEstimate(total, refs.sumOf { it.length() } + fonts.sumOf { it.length() }, "${refs.size} 个参考图, ${fonts.size} 个字体")
            }
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  备份导出
    // ═════════════════════════════════════════════════════════════

    /**
     * 创建本地 ZIP 备份。
     *
     * [onProgress] 在调用线程回调。
     *
     * @param context  Application Context
     * @param selectedCategories 要备份的分类集合
     * @param outputStream 输出流
     * @param appVersion 应用版本号（写入 manifest）
     * @param onProgress 进度回调 (current, total, fileName)
     */
    fun createBackup(
        context: Context,
        selectedCategories: Set<BackupCategory>,
        outputStream: OutputStream,
        appVersion: String = "",
        onProgress: (current: Int, total: Int, fileName: String) -> Unit = { _, _, _ -> }
    ) {
        // Passes prefs.all, the map of all stored values, to the File-based overload, which does
        // the actual writing.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        createBackup(
            filesDir = context.filesDir,
            prefsMap = prefs.all,
            selectedCategories = selectedCategories,
            outputStream = outputStream,
            appVersion = appVersion,
            onProgress = onProgress
        )
    }

    fun createBackup(
        filesDir: File,
        prefsMap: Map<String, *>,
        selectedCategories: Set<BackupCategory>,
        outputStream: OutputStream,
        appVersion: String = "",
        onProgress: (current: Int, total: Int, fileName: String) -> Unit = { _, _, _ -> }
    ) {
        // ── 1. 收集待备份文件列表 ──
        val projectFiles = if (BackupCategory.PROJECTS in selectedCategories) {
            // Only .revp files under projects are collected, searching subfolders too; any other
            // file in that tree is not exported.
            scanFiles(File(filesDir, "projects")) { it.name.endsWith(".revp", ignoreCase = true) }
        } else emptyList()

        val autosaveFiles = if (BackupCategory.AUTOSAVE in selectedCategories) {
            scanFiles(File(filesDir, "autosave")) { it.name.endsWith(".revp", ignoreCase = true) }
        } else emptyList()

        val brushPresetFiles = if (BackupCategory.BRUSHES in selectedCategories) {
            scanFiles(File(filesDir, "paintoppresets")) { it.name.endsWith(".kpp", ignoreCase = true) }
        } else emptyList()

        // Tips and patterns take every regular file under their folders, with no extension filter.
        val brushTipFiles = if (BackupCategory.BRUSHES in selectedCategories) {
            scanFiles(File(filesDir, "brushes"))
        } else emptyList()

        val brushPatternFiles = if (BackupCategory.BRUSHES in selectedCategories) {
            scanFiles(File(filesDir, "patterns"))
        } else emptyList()

        val referenceFiles = if (BackupCategory.REFERENCES_FONTS in selectedCategories) {
            scanFiles(File(filesDir, "project_references")) +
                scanFiles(File(filesDir, "ref_images"))
        } else emptyList()

        val fontFiles = if (BackupCategory.REFERENCES_FONTS in selectedCategories) {
            scanFiles(File(filesDir, "fonts"))
        } else emptyList()

        val totalFiles = projectFiles.size + autosaveFiles.size + brushPresetFiles.size +
            brushTipFiles.size + brushPatternFiles.size + referenceFiles.size + fontFiles.size
        // totalSteps adds 4 fixed steps to the file count. For example, 10 files give 14; because
        // currentStep starts at 4, the first file is reported as 5 and the last as 14, so the
        // final callback reaches the total.
        val totalSteps = totalFiles + 4 // 额外步骤：manifest + preferences + palettes + shortcuts
        // 前 4 步留给清单与配置数据，文件进度从第 5 步开始
        var currentStep = 4

        // ── 2. 生成 Manifest ──
        val manifest = BackupManifest(
            version = 1,
            createdAt = System.currentTimeMillis(),
            appVersion = appVersion,
            categories = selectedCategories.map { it.id },
            projects = projectFiles.map { file ->
                BackupFileEntry(
                    relativePath = file.relativeTo(File(filesDir, "projects")).path,
                    size = file.length(),
                    sha256 = sha256(file)
                )
            },
            autosaves = autosaveFiles.map { file ->
                BackupFileEntry(
                    relativePath = file.relativeTo(File(filesDir, "autosave")).path,
                    size = file.length(),
                    sha256 = sha256(file)
                )
            },
            brushPresets = brushPresetFiles.map { it.name },
            brushTips = brushTipFiles.map { it.name },
            brushPatterns = brushPatternFiles.map { it.name },
            palettesCount = if (BackupCategory.PALETTES in selectedCategories) {
                // Only the palette count goes into the manifest; the palette text itself is
                // written to palettes.json further down.
                val json = prefsMap["userPalettes"] as? String ?: "[]"
                val palettes = runCatching { org.json.JSONArray(json) }.getOrNull()
                palettes?.length() ?: 0
            } else 0,
            shortcutsCount = if (BackupCategory.SHORTCUTS_STYLUS in selectedCategories) {
                // This uses the same formula as the SHORTCUTS_STYLUS estimate, so the manifest
                // count and the estimate agree for the same preferences.
                val json = prefsMap["shortcut_bindings"] as? String ?: "{}"
                val shortcuts = runCatching { org.json.JSONObject(json) }.getOrNull()
                val stylusCount = prefsMap.keys.count { BackupPreferenceKeys.isStylus(it) }
                (shortcuts?.length() ?: 0) + stylusCount
            } else 0
        )

        // Reuses the caller's stream when it is already buffered, and otherwise wraps it in an 8
        // KiB buffer. Closing the ZipOutputStream when use ends also closes this stream, and
        // through it the caller's stream.
        val zipOut = (outputStream as? BufferedOutputStream)
            ?: BufferedOutputStream(outputStream, 8192)
        ZipOutputStream(zipOut).use { zip ->

            // ── 3. 写入 manifest.json ──
            val manifestJson = encodeManifest(manifest)
            // manifest.json is the first entry, so inspectBackup, which stops at the manifest,
            // does not have to scan past any data. It is written even when no category is
            // selected.
            zip.putNextEntry(ZipEntry(MANIFEST_ENTRY))
            zip.write(manifestJson.toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            // Only step 1 is reported for the manifest and preference entries; file callbacks
            // continue from currentStep.
            onProgress(1, totalSteps, "清单与配置")

            // ── 4. 写入 preferences.json ──
            if (BackupCategory.SETTINGS_LAYOUT in selectedCategories) {
                // Each value is wrapped as {"t": type, "v": value} so that restorePreferences can
                // call the matching typed put method. A Double is tagged "float" and comes back as
                // a Float.
                val prefJson = JSONObject()
                for ((key, value) in prefsMap) {
                    // Skips the keys in EXCLUDED_PREF_KEYS and the keys that belong to
                    // palettes.json or shortcuts_stylus.json, so each preference is written to
                    // only one entry.
                    if (key in EXCLUDED_PREF_KEYS || key == "userPalettes" || key == "recentColors" || BackupPreferenceKeys.isShortcutOrStylus(key)) continue
                    // String sets and any other type fall to else and are not written, so they are
                    // not restored either.
                    when (value) {
                        is Boolean -> prefJson.put(key, JSONObject().put("t", "bool").put("v", value))
                        is Int -> prefJson.put(key, JSONObject().put("t", "int").put("v", value))
                        is Long -> prefJson.put(key, JSONObject().put("t", "long").put("v", value))
                        is Float -> prefJson.put(key, JSONObject().put("t", "float").put("v", value))
                        is Double -> prefJson.put(key, JSONObject().put("t", "float").put("v", value))
                        is String -> prefJson.put(key, JSONObject().put("t", "str").put("v", value))
                        else -> continue // 忽略不可序列化的类型
                    }
                }
                zip.putNextEntry(ZipEntry(PREFERENCES_ENTRY))
                zip.write(prefJson.toString().toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }

            // ── 5. 写入 palettes.json ──
            if (BackupCategory.PALETTES in selectedCategories) {
                // Both values are stored as raw strings and are not parsed. A missing recentColors
                // becomes an empty string, which restorePalettes later writes back as an empty
                // string.
                val palettesJson = JSONObject()
                palettesJson.put("userPalettes", prefsMap["userPalettes"] as? String ?: "[]")
                palettesJson.put("recentColors", prefsMap["recentColors"] as? String ?: "")
                zip.putNextEntry(ZipEntry(PALETTES_ENTRY))
                zip.write(palettesJson.toString().toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }

            // ── 6. 写入 shortcuts_stylus.json ──
            if (BackupCategory.SHORTCUTS_STYLUS in selectedCategories) {
                val shortcutsJson = JSONObject()
                // shortcut_bindings keeps its raw JSON string under its own key, while stylus keys
                // use the same typed wrapper as preferences.json; restoreShortcuts tells the two
                // apart by this layout.
                shortcutsJson.put("shortcut_bindings", prefsMap["shortcut_bindings"] as? String ?: "{}")
                // 数位笔相关键也写入同一 shortcuts_stylus.json
                for ((key, value) in prefsMap) {
                    if (!BackupPreferenceKeys.isStylus(key)) continue
                    when (value) {
                        is Boolean -> shortcutsJson.put(key, JSONObject().put("t", "bool").put("v", value))
                        is Int -> shortcutsJson.put(key, JSONObject().put("t", "int").put("v", value))
                        is Long -> shortcutsJson.put(key, JSONObject().put("t", "long").put("v", value))
                        is Float -> shortcutsJson.put(key, JSONObject().put("t", "float").put("v", value))
                        is Double -> shortcutsJson.put(key, JSONObject().put("t", "float").put("v", value))
                        is String -> shortcutsJson.put(key, JSONObject().put("t", "str").put("v", value))
                        else -> continue
                    }
                }
                zip.putNextEntry(ZipEntry(SHORTCUTS_ENTRY))
                zip.write(shortcutsJson.toString().toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }

            // ── 7. 写入画作工程文件 ──
            for (file in projectFiles) {
                // Entry names always use '/' separators, with any '\' from the host path replaced.
                // For example, a nested file a/b.revp becomes data/projects/a/b.revp.
                val relPath = file.relativeTo(File(filesDir, "projects")).path.replace('\\', '/')
                writeFileToZip(zip, "data/projects/$relPath", file)
                onProgress(++currentStep, totalSteps, file.name)
            }

            // ── 8. 写入自动保存草稿 ──
            for (file in autosaveFiles) {
                val relPath = file.relativeTo(File(filesDir, "autosave")).path.replace('\\', '/')
                writeFileToZip(zip, "data/autosave/$relPath", file)
                onProgress(++currentStep, totalSteps, file.name)
            }

            // ── 9. 写入笔刷预设 ──
            val presetsDir = File(filesDir, "paintoppresets")
            for (file in brushPresetFiles) {
                // The path relative to the source folder is kept, so files with the same name in
                // different subfolders get different entry names.
                writeFileToZip(zip, "data/brushes/presets/${file.relativeTo(presetsDir).path.replace('\\', '/')}", file)
                onProgress(++currentStep, totalSteps, file.name)
            }

            // ── 10. 写入笔尖纹理 ──
            for (file in brushTipFiles) {
                writeFileToZip(zip, "data/brushes/tips/${file.relativeTo(File(filesDir, "brushes")).path.replace('\\', '/')}", file)
                onProgress(++currentStep, totalSteps, file.name)
            }

            // ── 11. 写入图案纹理 ──
            for (file in brushPatternFiles) {
                writeFileToZip(zip, "data/brushes/patterns/${file.relativeTo(File(filesDir, "patterns")).path.replace('\\', '/')}", file)
                onProgress(++currentStep, totalSteps, file.name)
            }

            // ── 12. 写入参考图 ──
            val refDir1 = File(filesDir, "project_references")
            val refDir2 = File(filesDir, "ref_images")
            for (file in referenceFiles) {
                // A file under project_references matches refDir1's absolute path prefix; every
                // other file in the list came from ref_images, so the else branch maps it there.
                val entryName = if (file.absolutePath.startsWith(refDir1.absolutePath)) {
                    "data/references/project_references/${file.relativeTo(refDir1).path.replace('\\', '/')}"
                } else {
                    "data/references/ref_images/${file.relativeTo(refDir2).path.replace('\\', '/')}"
                }
                writeFileToZip(zip, entryName, file)
                onProgress(++currentStep, totalSteps, file.name)
            }

            // ── 13. 写入字体 ──
            val fontsDir = File(filesDir, "fonts")
            for (file in fontFiles) {
                writeFileToZip(zip, "data/fonts/${file.relativeTo(fontsDir).path.replace('\\', '/')}", file)
                onProgress(++currentStep, totalSteps, file.name)
            }

            // Flushes buffered data before use closes the stream, which also writes the ZIP
            // central directory.
            zip.flush()
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  备份检查
    // ═════════════════════════════════════════════════════════════

    /**
     * 读取备份清单，并列出本地已存在的同名工程与笔刷预设。
     *
     * @param inputStream ZIP 备份文件的输入流（必须支持流式读取）
     * @return [BackupInspectionResult] 检查结果
     * @throws IllegalArgumentException 备份中缺少 manifest.json 时
     */
    fun inspectBackup(
        context: Context,
        inputStream: InputStream
    ): BackupInspectionResult {
        // Delegates with the app's filesDir, which is used only for the conflict checks.
        return inspectBackup(context.filesDir, inputStream)
    }

    fun inspectBackup(
        filesDir: File,
        inputStream: InputStream
    ): BackupInspectionResult {
        // ── 步骤 1：顺序扫描 ZIP entry，找到 manifest.json 即停止 ──
        val manifest = ZipInputStream(inputStream as? BufferedInputStream ?: BufferedInputStream(inputStream, 8192)).use { zip ->
            var found: BackupManifest? = null
            var entry = zip.nextEntry
            while (entry != null) {
                // Matches the exact name and breaks as soon as the manifest is decoded, so later
                // data entries are never read.
                if (entry.name == MANIFEST_ENTRY) {
                    val manifestJson = String(readEntryBytes(zip), Charsets.UTF_8)
                    found = decodeManifest(manifestJson)
                    break
                }
                // Entries that come before the manifest are skipped without their data being read.
                zip.closeEntry()
                entry = zip.nextEntry
            }
            // found stays null when no entry is named manifest.json, and the elvis operator turns
            // that into IllegalArgumentException. A malformed manifest instead throws from
            // decodeManifest.
            found
        } ?: throw IllegalArgumentException("非法的 RalvalorPaint 备份文件: 缺少 manifest.json")

        // ── 步骤 2：检查本地已存在的同名文件（恢复时可能冲突） ──
        val existingProjects = manifest.projects
            .map { it.relativePath }
            .filter { File(File(filesDir, "projects"), it).exists() }

        // Presets are checked by the names stored in the manifest, looked up directly under
        // paintoppresets.
        val existingBrushPresets = manifest.brushPresets
            .filter { File(File(filesDir, "paintoppresets"), it).exists() }

        return BackupInspectionResult(
            manifest,
            existingProjects,
            existingBrushPresets
        )
    }

    // ═════════════════════════════════════════════════════════════
    //  备份恢复
    // ═════════════════════════════════════════════════════════════

    /**
     * 从 ZIP 备份文件恢复数据。
     *
     * 恢复前应先调用 [inspectBackup] 获取清单并与用户确认冲突策略。
     *
     * 每个文件先写入目标目录中的临时文件，完成后 rename 到目标路径。
     *
     * @param context           Application Context
     * @param inputStream       ZIP 备份文件的输入流
     * @param options           恢复选项（分类 + 冲突策略）
     * @param onProgress        进度回调
     */
    fun restoreBackup(
        context: Context,
        inputStream: InputStream,
        options: RestoreOptions,
        onProgress: (current: Int, total: Int, fileName: String) -> Unit = { _, _, _ -> }
    ): RestoreOutcome {
        // The prefApplier lambda captures these prefs and applies each of the three JSON texts
        // only when restoreBackup actually read it from the archive.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return restoreBackup(
            filesDir = context.filesDir,
            prefApplier = { prefJson, palettesJson, shortcutsJson ->
                if (prefJson != null) restorePreferences(prefs, prefJson)
                if (palettesJson != null) restorePalettes(prefs, palettesJson)
                if (shortcutsJson != null) restoreShortcuts(prefs, shortcutsJson)
            },
            inputStream = inputStream,
            options = options,
            onProgress = onProgress
        )
    }

    /**
     * prefApplier may be null, in which case no preferences are written. replaceFile moves a
     * finished temp file onto its target; the default Os.rename replaces an existing target in one
     * step but works only within one filesystem, which is why temp files are created beside the
     * target.
     */
    fun restoreBackup(
        filesDir: File,
        prefApplier: ((String?, String?, String?) -> Unit)?,
        inputStream: InputStream,
        options: RestoreOptions,
        onProgress: (current: Int, total: Int, fileName: String) -> Unit = { _, _, _ -> },
        replaceFile: (File, File) -> Unit = { source, target ->
            Os.rename(source.path, target.path)
        }
    ): RestoreOutcome {
        // These counters feed RestoreOutcome; brush tips, patterns and fonts are written but not
        // counted anywhere.
        var projectsRestored = 0
        var autosavesRestored = 0
        var brushPresetsRestored = 0
        var palettesRestored = false
        var settingsRestored = false
        var shortcutsRestored = false
        var referencesRestored = 0
        // Counts every entry read, including the manifest and skipped entries, and serves as the
        // progress value.
        var totalEntries = 0
        val errors = mutableListOf<String>()

        // The preference JSON is kept as text until the loop ends, so no preference is applied
        // while entries are still being read.
        var palettesJson: String? = null
        var prefJson: String? = null
        var shortcutsJson: String? = null

        // ── 单次遍历全部 entry，依据 options.selectedCategories 决定恢复哪些内容 ──
        // 偏好类 JSON 先读入内存，遍历结束后再统一应用
        val bufferedInputStream = inputStream as? BufferedInputStream ?: BufferedInputStream(inputStream, 8192)
        // An exception that is not caught per entry leaves this use block, closes the streams and
        // skips prefApplier. Examples are a SecurityException from safeValidatePath or an
        // IOException while writing a file. Files already moved into place stay restored.
        ZipInputStream(bufferedInputStream).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                totalEntries++
                val entryName = entry.name

                // The first matching branch wins. An entry whose category is not selected, or
                // whose name matches no branch (such as manifest.json), falls through and is
                // skipped by closeEntry below.
                when {
                    entryName == PREFERENCES_ENTRY && options.selectedCategories.contains(BackupCategory.SETTINGS_LAYOUT) -> {
                        // The total is passed as 0 because the number of entries is known only
                        // after the single pass.
                        onProgress(totalEntries, 0, "偏好设置")
                        // A read failure is recorded in errors instead of aborting the restore,
                        // and the flag is set only after the text has been read in full.
                        runCatching {
                            prefJson = String(readEntryBytes(zip), Charsets.UTF_8)
                            settingsRestored = true
                        }.onFailure { errors.add("恢复偏好设置失败: ${it.message}") }
                    }

                    entryName == PALETTES_ENTRY && options.selectedCategories.contains(BackupCategory.PALETTES) -> {
                        onProgress(totalEntries, 0, "自定义色板")
                        runCatching {
                            palettesJson = String(readEntryBytes(zip), Charsets.UTF_8)
                            palettesRestored = true
                        }.onFailure { errors.add("恢复色板失败: ${it.message}") }
                    }

                    entryName == SHORTCUTS_ENTRY && options.selectedCategories.contains(BackupCategory.SHORTCUTS_STYLUS) -> {
                        onProgress(totalEntries, 0, "快捷键与数位笔")
                        runCatching {
                            shortcutsJson = String(readEntryBytes(zip), Charsets.UTF_8)
                            shortcutsRestored = true
                        }.onFailure { errors.add("恢复快捷键失败: ${it.message}") }
                    }

                    // For project entries, the path after the prefix is joined to projects,
                    // checked to stay inside filesDir, and then passed through the conflict
                    // resolution chosen for projects.
                    entryName.startsWith("data/projects/") && options.selectedCategories.contains(BackupCategory.PROJECTS) -> {
                        val relPath = entryName.removePrefix("data/projects/")
                        // An empty relative path is the folder entry itself, which has nothing to
                        // write.
                        if (relPath.isNotEmpty()) {
                            onProgress(totalEntries, 0, relPath)
                            val targetFile = File(File(filesDir, "projects"), relPath)
                            // Checks the canonical target against filesDir as a whole and throws
                            // SecurityException for anything outside it.
                            safeValidatePath(filesDir, targetFile)
                            // A null target means SKIP_EXISTING hit an existing file. The entry is
                            // then left unread, skipped and not counted.
                            val actualTarget = resolveTarget(targetFile, options.projectConflictResolution)
                            if (actualTarget != null) {
                                writeEntryToFile(zip, actualTarget, replaceFile)
                                projectsRestored++
                            }
                        }
                    }

                    // Autosaves have no conflict option and always overwrite an existing file at
                    // the same path.
                    entryName.startsWith("data/autosave/") && options.selectedCategories.contains(BackupCategory.AUTOSAVE) -> {
                        val relPath = entryName.removePrefix("data/autosave/")
                        if (relPath.isNotEmpty()) {
                            onProgress(totalEntries, 0, relPath)
                            val targetFile = File(File(filesDir, "autosave"), relPath)
                            safeValidatePath(filesDir, targetFile)
                            writeEntryToFile(zip, targetFile, replaceFile)
                            autosavesRestored++
                        }
                    }

                    entryName.startsWith("data/brushes/presets/") && options.selectedCategories.contains(BackupCategory.BRUSHES) -> {
                        val fileName = entryName.removePrefix("data/brushes/presets/")
                        if (fileName.isNotEmpty()) {
                            onProgress(totalEntries, 0, fileName)
                            val targetFile = File(File(filesDir, "paintoppresets"), fileName)
                            safeValidatePath(filesDir, targetFile)
                            // Presets use the brush conflict resolution, which is separate from
                            // the one for projects.
                            val actualTarget = resolveTarget(targetFile, options.brushConflictResolution)
                            if (actualTarget != null) {
                                writeEntryToFile(zip, actualTarget, replaceFile)
                                brushPresetsRestored++
                            }
                        }
                    }

                    // Tips and patterns always overwrite existing files and are not counted in
                    // restoredBrushes.
                    entryName.startsWith("data/brushes/tips/") && options.selectedCategories.contains(BackupCategory.BRUSHES) -> {
                        val fileName = entryName.removePrefix("data/brushes/tips/")
                        if (fileName.isNotEmpty()) {
                            val targetFile = File(File(filesDir, "brushes"), fileName)
                            safeValidatePath(filesDir, targetFile)
                            writeEntryToFile(zip, targetFile, replaceFile)
                        }
                    }

                    entryName.startsWith("data/brushes/patterns/") && options.selectedCategories.contains(BackupCategory.BRUSHES) -> {
                        val fileName = entryName.removePrefix("data/brushes/patterns/")
                        if (fileName.isNotEmpty()) {
                            val targetFile = File(File(filesDir, "patterns"), fileName)
                            safeValidatePath(filesDir, targetFile)
                            writeEntryToFile(zip, targetFile, replaceFile)
                        }
                    }

                    // Both reference folders add to the same referencesRestored counter, and both
                    // always overwrite.
                    entryName.startsWith("data/references/project_references/") && options.selectedCategories.contains(BackupCategory.REFERENCES_FONTS) -> {
                        val relPath = entryName.removePrefix("data/references/project_references/")
                        if (relPath.isNotEmpty()) {
                            val targetFile = File(File(filesDir, "project_references"), relPath)
                            safeValidatePath(filesDir, targetFile)
                            writeEntryToFile(zip, targetFile, replaceFile)
                            referencesRestored++
                        }
                    }

                    entryName.startsWith("data/references/ref_images/") && options.selectedCategories.contains(BackupCategory.REFERENCES_FONTS) -> {
                        val relPath = entryName.removePrefix("data/references/ref_images/")
                        if (relPath.isNotEmpty()) {
                            val targetFile = File(File(filesDir, "ref_images"), relPath)
                            safeValidatePath(filesDir, targetFile)
                            writeEntryToFile(zip, targetFile, replaceFile)
                            referencesRestored++
                        }
                    }

                    // Fonts always overwrite existing files and are not counted in any field of
                    // the outcome.
                    entryName.startsWith("data/fonts/") && options.selectedCategories.contains(BackupCategory.REFERENCES_FONTS) -> {
                        val fontName = entryName.removePrefix("data/fonts/")
                        if (fontName.isNotEmpty()) {
                            val targetFile = File(File(filesDir, "fonts"), fontName)
                            safeValidatePath(filesDir, targetFile)
                            writeEntryToFile(zip, targetFile, replaceFile)
                        }
                    }
                }

                // Finishes the current entry, whether or not it was read, before moving on to the
                // next one.
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }

        // ── 通过回调将偏好数据应用到 SharedPreferences ──
        prefApplier?.invoke(prefJson, palettesJson, shortcutsJson)

        // The boolean flags report that an entry was read, not that prefApplier succeeded.
        // prefApplier runs before this point, and any exception from it propagates out instead of
        // reaching errors.
        return RestoreOutcome(
            restoredProjects = projectsRestored,
            restoredAutosaves = autosavesRestored,
            restoredBrushes = brushPresetsRestored,
            restoredPalettes = palettesRestored,
            restoredPreferences = settingsRestored,
            restoredShortcuts = shortcutsRestored,
            restoredReferences = referencesRestored,
            errors = errors
        )
    }

    /**
     * Returns where a restored file should be written. That is the target itself when it does not
     * exist or OVERWRITE is chosen, null for SKIP_EXISTING, or a new free name for KEEP_BOTH_COPY.
     */
    fun resolveTarget(target: File, resolution: ConflictResolution): File? {
        if (!target.exists()) return target
        return when (resolution) {
            ConflictResolution.SKIP_EXISTING -> null
            ConflictResolution.OVERWRITE -> target
            ConflictResolution.KEEP_BOTH_COPY -> {
                // When the target has no parent, this falls back to the target itself, so the
                // existing file is overwritten.
                val parent = target.parentFile ?: return target
                // dotPos > 0 keeps a name that starts with a dot whole, so .hidden has no
                // extension and becomes ".hidden (备份恢复)".
                val dotPos = target.name.lastIndexOf('.')
                val base = if (dotPos > 0) target.name.substring(0, dotPos) else target.name
                val ext = if (dotPos > 0) target.name.substring(dotPos) else ""
                var counter = 1
                // For example, an existing a.revp gives a (备份恢复).revp. If that also exists, the
                // loop tries a (备份恢复 1).revp, then a (备份恢复 2).revp, and stops at the first free
                // name.
                var candidate = File(parent, "$base (备份恢复)$ext")
                while (candidate.exists()) {
                    candidate = File(parent, "$base (备份恢复 $counter)$ext")
                    counter++
                }
                candidate
            }
        }
    }


    /**
     * Throws SecurityException unless the canonical target equals baseDir or lies below it.
     * Canonical paths resolve .. segments, so projects/../../x under /data/files resolves to
     * /data/x and is rejected.
     */
    fun safeValidatePath(baseDir: File, target: File) {
        val basePath = baseDir.canonicalPath
        // Appending the separator in the check stops a sibling such as /data/files2 from passing
        // as a string prefix of /data/files.
        val targetPath = target.canonicalPath
        // 确保目标路径位于基础目录下——不允许 ../ 跳出
        if (!targetPath.startsWith(basePath + File.separator) && targetPath != basePath) {
            throw SecurityException("非法的备份路径解压位置: $targetPath")
        }
    }



    /**
     * Lists regular files under dir recursively in walk order, applying the filter to each. A
     * missing or non-directory dir yields an empty list instead of an error.
     */
    private fun scanFiles(dir: File, filter: (File) -> Boolean = { true }): List<File> {
        if (!dir.isDirectory) return emptyList()
        return dir.walkTopDown().filter { it.isFile && filter(it) }.toList()
    }

    /**
     * Copies the whole file into one new entry using a 32 KiB buffer, then closes the entry so the
     * next putNextEntry starts cleanly.
     */
    private fun writeFileToZip(zip: ZipOutputStream, entryName: String, file: File) {
        zip.putNextEntry(ZipEntry(entryName))
        FileInputStream(file).use { it.copyTo(zip, 32 * 1024) }
        zip.closeEntry()
    }

    /**
     * Reads the rest of the current entry fully into memory. copyTo stops at the end of the entry,
     * not the end of the archive, because ZipInputStream returns -1 there.
     */
    private fun readEntryBytes(zip: ZipInputStream): ByteArray {
        val out = ByteArrayOutputStream()
        zip.copyTo(out, 16 * 1024)
        return out.toByteArray()
    }



    /**
     * 将数据从 ZIP entry 流式写入到目标文件。
     *
     * 行为：
     * 1. 在目标父目录下生成临时文件（".restore-*.tmp"）
     * 2. 将 ZIP 数据流拷贝到临时文件
     * 3. 调用 FileDescriptor.sync() 确保数据落盘
     * 4. 调用 [replaceFile] 将临时文件替换到真正的目标路径
     */
    private fun writeEntryToFile(
        zip: ZipInputStream,
        target: File,
        replaceFile: (File, File) -> Unit
    ) {
        // Uses the absolute path so that a relative target still has a parent; missing parent
        // folders are created first.
        val parent = target.absoluteFile.parentFile
            ?: throw IOException("备份目标没有父目录")
        if (!parent.isDirectory && !parent.mkdirs()) {
            throw IOException("无法创建备份恢复目录: $parent")
        }
        // A directory at the target path cannot be replaced by a file, so this fails early, before
        // any temp file is made.
        if (target.isDirectory) {
            throw IOException("备份目标是目录: $target")
        }

        // The temp file sits in the target's own folder, so the default rename stays within one
        // filesystem.
        val tempFile = File.createTempFile(".restore-", ".tmp", parent)
        try {
            // The entry is copied and closed, then the descriptor is synced, so the bytes are on
            // disk before the rename makes them visible at the target path.
            FileOutputStream(tempFile).use { output ->
                zip.copyTo(output, 32 * 1024)
                zip.closeEntry()
                output.flush()
                // 确保数据落盘
                output.fd.sync()
            }
            replaceFile(tempFile, target)
        } catch (t: Throwable) {
            // On any failure, including a failed replace, the temp file is removed and the error
            // is rethrown for the caller.
            tempFile.delete()
            throw t
        }

        // 移动成功后安全删除临时文件（如果存在残留）
        tempFile.delete()
    }



    /**
     * 解析 preferences.json 并写入 SharedPreferences。
     */
    fun restorePreferences(prefs: SharedPreferences, jsonStr: String) {
        // Text that is not a JSON object, or a value that is not a typed wrapper, throws
        // JSONException before apply is reached, and in that case nothing is written.
        val json = JSONObject(jsonStr)
        val editor = prefs.edit()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val obj = json.getJSONObject(key)
            // Unknown or missing type tags are ignored. Keys absent from the backup keep their
            // current values, since nothing is cleared.
            when (obj.optString("t")) {
                "int" -> editor.putInt(key, obj.getInt("v"))
                "long" -> editor.putLong(key, obj.getLong("v"))
                "float" -> editor.putFloat(key, obj.getDouble("v").toFloat())
                "bool" -> editor.putBoolean(key, obj.getBoolean("v"))
                "str" -> editor.putString(key, obj.getString("v"))
            }
        }
        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.apply()
    }

    /**
     * 解析 palettes.json 并写入 SharedPreferences。
     */
    fun restorePalettes(prefs: SharedPreferences, jsonStr: String) {
        // Only keys present in the JSON are replaced, each stored as a plain string.
        val json = JSONObject(jsonStr)
        val editor = prefs.edit()
        if (json.has("userPalettes")) {
            editor.putString("userPalettes", json.getString("userPalettes"))
        }
        if (json.has("recentColors")) {
            editor.putString("recentColors", json.getString("recentColors"))
        }
        editor.apply()
    }

    /**
     * 解析 shortcuts_stylus.json 并写入 SharedPreferences。
     */
    fun restoreShortcuts(prefs: SharedPreferences, jsonStr: String) {
        val json = JSONObject(jsonStr)
        val editor = prefs.edit()
        if (json.has("shortcut_bindings")) {
            editor.putString("shortcut_bindings", json.getString("shortcut_bindings"))
        }
        // 还原 shortcut_bindings 以外的所有带类型键值对
        for (key in json.keys()) {
            if (key == "shortcut_bindings") continue
            // optJSONObject skips values that are not objects, so a string-valued key is never
            // read as a typed wrapper.
            val obj = json.optJSONObject(key) ?: continue
            when (obj.optString("t")) {
                "int" -> editor.putInt(key, obj.getInt("v"))
                "long" -> editor.putLong(key, obj.getLong("v"))
                "float" -> editor.putFloat(key, obj.getDouble("v").toFloat())
                "bool" -> editor.putBoolean(key, obj.getBoolean("v"))
                "str" -> editor.putString(key, obj.getString("v"))
            }
        }
        // All puts from this entry are committed together by a single apply.
        editor.apply()
    }



    // ═════════════════════════════════════════════════════════════
    //  清单 JSON 的序列化与反序列化（使用 org.json）
    // ═════════════════════════════════════════════════════════════

    private fun encodeManifest(m: BackupManifest): String {
        // Writes manifest fields under fixed JSON names that decodeManifest reads back. Projects
        // and autosaves are stored as objects with path, size and sha256.
        val json = JSONObject()
        json.put("version", m.version)
        json.put("createdAt", m.createdAt)
        json.put("appVersion", m.appVersion)

        val cats = JSONArray()
        for (cat in m.categories) cats.put(cat)
        json.put("categories", cats)

        val projs = JSONArray()
        for (proj in m.projects) {
            val obj = JSONObject()
            obj.put("path", proj.relativePath)
            obj.put("size", proj.size)
            obj.put("sha256", proj.sha256)
            projs.put(obj)
        }
        json.put("projects", projs)

        val auts = JSONArray()
        for (aut in m.autosaves) {
            val obj = JSONObject()
            obj.put("path", aut.relativePath)
            obj.put("size", aut.size)
            obj.put("sha256", aut.sha256)
            auts.put(obj)
        }
        json.put("autosaves", auts)

        val presets = JSONArray()
        for (preset in m.brushPresets) presets.put(preset)
        json.put("brushPresets", presets)

        val tips = JSONArray()
        for (tip in m.brushTips) tips.put(tip)
        json.put("brushTips", tips)

        val pats = JSONArray()
        for (pat in m.brushPatterns) pats.put(pat)
        json.put("brushPatterns", pats)

        json.put("palettesCount", m.palettesCount)
        json.put("shortcutsCount", m.shortcutsCount)

        // Indents by 2 spaces, so the manifest is readable when opened from the archive.
        return json.toString(2)
    }

    /**
     * Missing top-level fields fall back to defaults, but each project or autosave object must
     * have path and size, or getString/getLong throws JSONException.
     */
    private fun decodeManifest(jsonStr: String): BackupManifest {
        val json = JSONObject(jsonStr)
        
        fun readStrings(arr: JSONArray?): List<String> {
            val list = mutableListOf<String>()
            if (arr != null) {
                for (i in 0 until arr.length()) list.add(arr.getString(i))
            }
            return list
        }

        fun readEntries(arr: JSONArray?): List<BackupFileEntry> {
            val list = mutableListOf<BackupFileEntry>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    list.add(
                        BackupFileEntry(
                            relativePath = obj.getString("path"),
                            size = obj.getLong("size"),
                            sha256 = obj.optString("sha256", "")
                        )
                    )
                }
            }
            return list
        }

        return BackupManifest(
            version = json.optInt("version", 1),
            createdAt = json.optLong("createdAt", System.currentTimeMillis()),
            appVersion = json.optString("appVersion", ""),
            categories = readStrings(json.optJSONArray("categories")),
            projects = readEntries(json.optJSONArray("projects")),
            autosaves = readEntries(json.optJSONArray("autosaves")),
            brushPresets = readStrings(json.optJSONArray("brushPresets")),
            brushTips = readStrings(json.optJSONArray("brushTips")),
            brushPatterns = readStrings(json.optJSONArray("brushPatterns")),
            palettesCount = json.optInt("palettesCount", 0),
            shortcutsCount = json.optInt("shortcutsCount", 0)
        )
    }

    /**
     * 辅助功能：计算 SHA-256 散列。
     */
    fun sha256(file: File): String {
        // Streams the file in 64 KiB chunks, so large projects are hashed without being loaded
        // whole.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string; for example,
        // byte 0x0a becomes "0a".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
