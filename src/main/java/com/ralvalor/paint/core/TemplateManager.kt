/*
 * Keeps a library of canvas templates in a "templates" folder under the app's files directory,
 * indexed by one JSON metadata file that holds the category names and one record per template.
 * Every read goes through loadTemplateData, which drops records whose document is gone and repairs
 * missing previews. Every change is a load, modify, saveTemplateData cycle that rewrites the whole
 * index. Saving the open canvas and importing a file both put the document into the folder under a
 * fresh UUID name, pull a PNG preview out of ZIP-based files when they can, and put the new record
 * first. createProjectFromTemplate copies a template document into the project directory without
 * changing the library.
 */
package com.ralvalor.paint.core

import android.content.Context
import android.net.Uri
import android.util.Log
import com.ralvalor.paint.model.CanvasTemplate
import com.ralvalor.paint.model.Project
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// ─── 模板管理器：独立存储、分类管理 ──────────────────

object TemplateManager {
    /**
     * Index file inside the templates folder; saveTemplateData writes it by way of a sibling file
     * with a .tmp suffix.
     */
    private const val META_FILE_NAME = "templates_meta.json"

    /**
     * Pseudo-category meaning every template; saveTemplateData strips it from the stored list, and
     * addCategory, renameCategory and deleteCategory refuse it.
     */
    const val CATEGORY_ALL = "全部"
    /**
     * Fallback category: loadTemplateData always appends it, records without a category get it,
     * blank target categories become it, and deleteCategory moves orphaned templates into it and
     * never deletes it.
     */
    const val CATEGORY_UNCATEGORIZED = "未分类"

    /**
     * Creates the folder on demand so every caller can write into it directly; the result of
     * mkdirs is not checked.
     */
    fun getTemplatesDir(context: Context): File {
        val dir = File(context.filesDir, "templates")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun getMetaFile(context: Context) = File(getTemplatesDir(context), META_FILE_NAME)

    /**
     * Returns the stored categories in order plus only the templates whose document file still
     * exists. A missing index or any parse error gives the built-in category list and no
     * templates.
     */
    fun loadTemplateData(context: Context): Pair<List<String>, List<CanvasTemplate>> {
        val defaultCategories = listOf("漫画", "插画", "纸纹", CATEGORY_UNCATEGORIZED)
        val metaFile = getMetaFile(context)
        // First run: with no index yet, the built-in categories are returned and nothing is
        // written.
        if (!metaFile.exists()) return Pair(defaultCategories, emptyList())

        return try {
            val json = JSONObject(metaFile.readText())
            val categoriesArr = json.optJSONArray("categories")
            val categories = mutableListOf<String>()
            if (categoriesArr != null) {
                for (i in 0 until categoriesArr.length()) {
                    // Blank entries and repeats are skipped, so ["A", " A ", ""] yields just
                    // ["A"].
                    val c = categoriesArr.optString(i).trim()
                    if (c.isNotEmpty() && !categories.contains(c)) {
                        categories.add(c)
                    }
                }
            }
            // Guaranteeing the fallback category here lets deleteCategory reassign templates to a
            // category that is always listed.
            if (!categories.contains(CATEGORY_UNCATEGORIZED)) {
                categories.add(CATEGORY_UNCATEGORIZED)
            }

            val templates = mutableListOf<CanvasTemplate>()
            var needsSave = false
            val templatesArr = json.optJSONArray("templates")
            if (templatesArr != null) {
                for (i in 0 until templatesArr.length()) {
                    // Entries that are not JSON objects are skipped.
                    val obj = templatesArr.optJSONObject(i) ?: continue
                    val filePath = obj.optString("filePath")
                    // Records whose document is missing are left out; since mutators save what
                    // this returns, such records vanish from the index on the next write.
                    if (filePath.isNotEmpty() && File(filePath).exists()) {
                        val file = File(filePath)
                        var previewPath = obj.optString("previewPath", "")
                        if (previewPath.isEmpty() || !File(previewPath).exists()) {
                            val thumbFile = File(getTemplatesDir(context), "${file.nameWithoutExtension}_thumb.png")
                            // A zero-length thumb counts as missing, such as one left behind by a
                            // failed write.
                            if (thumbFile.exists() && thumbFile.length() > 0L) {
                                previewPath = thumbFile.absolutePath
                                needsSave = true
                            } else {
                                val ext = file.extension.lowercase()
                                // Only these two extensions are opened as ZIP archives; other
                                // formats keep an empty preview.
                                if (ext == "revp" || ext == "kra") {
                                    try {
                                        // The first entry found among thumbnail.png, preview.png
                                        // and mergedimage.png is copied; an unreadable archive is
                                        // logged and the record keeps an empty preview.
                                        java.util.zip.ZipFile(file).use { zip ->
                                            val thumbEntry = zip.getEntry("thumbnail.png")
                                                ?: zip.getEntry("preview.png")
                                                ?: zip.getEntry("mergedimage.png")
                                            if (thumbEntry != null) {
                                                zip.getInputStream(thumbEntry).use { input ->
                                                    FileOutputStream(thumbFile).use { output ->
                                                        input.copyTo(output)
                                                    }
                                                }
                                                if (thumbFile.exists() && thumbFile.length() > 0L) {
                                                    previewPath = thumbFile.absolutePath
                                                    needsSave = true
                                                }
                                            }
                                        }
                                    } catch (e: Exception) { Log.w("TemplateManager", "Failed to extract thumbnail in loadTemplateData", e) }
                                }
                            }
                        }
                        // Absent fields fall back to the values shown; a missing id gets a fresh
                        // random UUID, which stays the same across loads only once some save
                        // writes it to the index.
                        templates.add(CanvasTemplate(
                            id = obj.optString("id", UUID.randomUUID().toString()),
                            name = obj.optString("name", "未命名模板"),
                            category = obj.optString("category", CATEGORY_UNCATEGORIZED),
                            filePath = filePath,
                            previewPath = previewPath,
                            width = obj.optInt("width", 1080),
                            height = obj.optInt("height", 1920),
                            dpi = obj.optInt("dpi", 300),
                            layerCount = obj.optInt("layerCount", 1),
                            description = obj.optString("description", ""),
                            createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                            isAnimation = obj.optBoolean("isAnimation", false)
                        ))
                    }
                }
            }
            // The index is rewritten only when a preview path was recovered, so a plain read
            // normally leaves the file alone; when it does write, records dropped above are
            // removed from disk too.
            if (needsSave) {
                saveTemplateData(context, categories, templates)
            }
            Pair(categories, templates)
        } catch (e: Exception) {
            // Any failure, malformed JSON included, is logged and yields the same defaults as a
            // missing index.
            Log.e("TemplateManager", "Failed to parse template metadata", e)
            Pair(defaultCategories, emptyList())
        }
    }

    /**
     * Replaces the entire index with the given lists, so callers must pass the complete new state,
     * which is why each mutator loads first. Errors are only logged, so callers cannot tell
     * whether the write happened.
     */
    fun saveTemplateData(context: Context, categories: List<String>, templates: List<CanvasTemplate>) {
        try {
            val json = JSONObject()
            val categoriesArr = JSONArray()
            // CATEGORY_ALL never reaches disk, whatever the caller passes.
            categories.forEach { if (it != CATEGORY_ALL) categoriesArr.put(it) }
            json.put("categories", categoriesArr)

            val templatesArr = JSONArray()
            templates.forEach { t ->
                val obj = JSONObject()
                obj.put("id", t.id)
                obj.put("name", t.name)
                obj.put("category", t.category)
                obj.put("filePath", t.filePath)
                obj.put("previewPath", t.previewPath)
                obj.put("width", t.width)
                obj.put("height", t.height)
                obj.put("dpi", t.dpi)
                obj.put("layerCount", t.layerCount)
                obj.put("description", t.description)
                obj.put("createdAt", t.createdAt)
                obj.put("isAnimation", t.isAnimation)
                templatesArr.put(obj)
            }
            json.put("templates", templatesArr)

            val file = getMetaFile(context)
            // Writing to a .tmp file first means a failed write leaves the existing index
            // untouched. The rename replaces the old file in one step.
            val tempFile = File(file.parentFile, "${file.name}.tmp")
            // Pretty-printed with an indent of two spaces.
            tempFile.writeText(json.toString(2))
            if (tempFile.exists()) {
                // If the rename fails, the old index stays in place and the .tmp file remains
                // until the next save overwrites it.
                if (!tempFile.renameTo(file)) {
                    Log.e("TemplateManager", "Failed to replace template metadata file")
                }
            }
        } catch (e: Exception) {
            Log.e("TemplateManager", "Failed to save template metadata", e)
        }
    }

    /**
     * Saves the open canvas as a new template on the IO dispatcher: thumbnail from the displayed
     * bitmap, document written by the native core into "<uuid>.revp", then a new record at the
     * head of the index. Returns null, indexing nothing, when the document file does not exist
     * after the save.
     */
    suspend fun saveCurrentAsTemplate(
        context: Context,
        vm: PaintViewModel,
        name: String,
        category: String,
        description: String
    ): CanvasTemplate? = withContext(Dispatchers.IO) {
        val dir = getTemplatesDir(context)
        // One UUID names the document, the thumb and the record, which matches the
        // "<name>_thumb.png" lookup in loadTemplateData.
        val id = UUID.randomUUID().toString()
        val file = File(dir, "$id.revp")
        val thumbFile = File(dir, "${id}_thumb.png")

        // 保存预览缩略图
        vm.displayBitmap?.let { bmp ->
            if (!bmp.isRecycled) {
                // A failed compress is only logged; the archive's own preview is tried after the
                // document is saved.
                try {
                    FileOutputStream(thumbFile).use { out ->
                        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, out)
                    }
                } catch (e: Exception) {
                    Log.w("TemplateManager", "Failed to write template thumb", e)
                }
            }
        }

        // Document size, dpi, name, description and an isTemplate flag are handed to saveRevp as
        // its metadata string.
        val metaExtra = JSONObject().apply {
            put("width", vm.docWidth)
            put("height", vm.docHeight)
            put("dpi", vm.docDpi)
            put("name", name)
            put("isTemplate", true)
            put("description", description)
        }.toString()

        // Bridges the callback-based runCore into this coroutine. The result is whether the file
        // exists when onDone runs, not a value returned by saveRevp, and the empty handler means
        // nothing extra happens if the coroutine was cancelled meanwhile.
        val saved = suspendCancellableCoroutine<Boolean> { cont ->
            vm.runCore(
                shouldUpdatePreview = false,
                onDone = { cont.resume(file.exists()) { _, _, _ -> } },
                block = { RalvalorCoreBridge.saveRevp(file.absolutePath, metaExtra, byteArrayOf()) }
            )
        }

        if (saved && file.exists()) {
            // No usable bitmap thumb, so the preview stored inside the freshly saved archive is
            // used instead.
            if (!thumbFile.exists() || thumbFile.length() == 0L) {
                try {
                    java.util.zip.ZipFile(file).use { zip ->
                        val thumbEntry = zip.getEntry("thumbnail.png")
                            ?: zip.getEntry("preview.png")
                            ?: zip.getEntry("mergedimage.png")
                        if (thumbEntry != null) {
                            zip.getInputStream(thumbEntry).use { input ->
                                FileOutputStream(thumbFile).use { output ->
                                    input.copyTo(output)
                                }
                            }
                        }
                    }
                } catch (e: Exception) { Log.w("TemplateManager", "Failed to extract thumb from template", e) }
            }
            // Blank or whitespace-only categories become the fallback.
            val actualCategory = category.ifBlank { CATEGORY_UNCATEGORIZED }
            val result = CanvasTemplate(
                id = id,
                name = name,
                category = actualCategory,
                filePath = file.absolutePath,
                previewPath = if (thumbFile.exists()) thumbFile.absolutePath else "",
                width = vm.docWidth,
                height = vm.docHeight,
                dpi = vm.docDpi,
                layerCount = vm.layers.size.coerceAtLeast(1),
                description = description,
                createdAt = System.currentTimeMillis(),
                isAnimation = vm.anim.enabled
            )
            // The index is loaded only after the document exists; the new record goes first so the
            // newest template leads the list.
            val (categories, currentTemplates) = loadTemplateData(context)
            // An unseen category name is registered alongside the record.
            val updatedCategories = if (!categories.contains(result.category) && result.category != CATEGORY_ALL) {
                categories + result.category
            } else categories
            saveTemplateData(context, updatedCategories, listOf(result) + currentTemplates)
            result
        } else {
            // Nothing is indexed, and the thumb written earlier is removed so no orphaned image
            // remains.
            thumbFile.delete()
            null
        }
    }

    /**
     * Copies a document from a content URI into the templates folder and indexes it. The format
     * comes from the display name's extension, and the name is customName when not blank, else the
     * display name without its extension. Any exception is logged and gives null.
     */
    suspend fun importExternalTemplate(
        context: Context,
        uri: Uri,
        targetCategory: String,
        customName: String? = null
    ): CanvasTemplate? = withContext(Dispatchers.IO) {
        try {
            val cr = context.contentResolver
            val displayName = ImageImportHelper.getFileName(context, uri) ?: "imported_template"
            // "page.KRA" gives "kra"; a name with no dot, such as the fallback
            // "imported_template", is treated as "revp".
            val ext = displayName.substringAfterLast('.', "revp").lowercase()
            // "page.kra" gives "page" unless a non-blank custom name is supplied.
            val baseName = customName?.takeIf { it.isNotBlank() } ?: displayName.substringBeforeLast('.')

            val dir = getTemplatesDir(context)
            val id = UUID.randomUUID().toString()
            val templateFile = File(dir, "$id.$ext")
            val thumbFile = File(dir, "${id}_thumb.png")

            // A null stream from the resolver returns null before the index is touched; the target
            // file is only created when a stream exists.
            cr.openInputStream(uri)?.use { input ->
                FileOutputStream(templateFile).use { output ->
                    input.copyTo(output)
                }
            } ?: return@withContext null

            // These values stand when the file is not a revp or kra archive or carries no
            // meta.json.
            var width = 1080
            var height = 1920
            var dpi = 300
            var layerCount = 1
            var isAnimation = false

            // An archive that cannot be read is logged and the import continues with the defaults
            // and no preview.
            if (ext == "revp" || ext == "kra") {
                try {
                    java.util.zip.ZipFile(templateFile).use { zip ->
                        val metaEntry = zip.getEntry("meta.json")
                        if (metaEntry != null) {
                            val metaJson = JSONObject(zip.getInputStream(metaEntry).bufferedReader().readText())
                            width = metaJson.optInt("width", 1080)
                            height = metaJson.optInt("height", 1920)
                            dpi = metaJson.optInt("dpi", 300)
                            val layers = metaJson.optJSONArray("layers")
                            // Counts entries in the layers array; an empty array gives 0 here,
                            // whereas saveCurrentAsTemplate keeps at least 1.
                            layerCount = layers?.length() ?: 1
                            // True when any layer object has animated set; with three layers where
                            // only the second is animated, the result is true.
                            isAnimation = layers?.let { arr ->
                                (0 until arr.length()).any { arr.optJSONObject(it)?.optBoolean("animated", false) == true }
                            } == true
                        }
                        val thumbEntry = zip.getEntry("thumbnail.png")
                            ?: zip.getEntry("preview.png")
                            ?: zip.getEntry("mergedimage.png")
                        if (thumbEntry != null) {
                            zip.getInputStream(thumbEntry).use { tInput ->
                                FileOutputStream(thumbFile).use { tOutput ->
                                    tInput.copyTo(tOutput)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w("TemplateManager", "Failed to parse zip template meta", e)
                }
            }

            val result = CanvasTemplate(
                id = id,
                name = baseName,
                category = targetCategory.ifBlank { CATEGORY_UNCATEGORIZED },
                filePath = templateFile.absolutePath,
                previewPath = if (thumbFile.exists()) thumbFile.absolutePath else "",
                width = width,
                height = height,
                dpi = dpi,
                layerCount = layerCount,
                description = "",
                createdAt = System.currentTimeMillis(),
                isAnimation = isAnimation
            )

            // The new record is prepended and a new category name registered, just as in
            // saveCurrentAsTemplate.
            val (categories, templates) = loadTemplateData(context)
            val updatedCategories = if (!categories.contains(result.category) && result.category != CATEGORY_ALL) {
                categories + result.category
            } else categories
            saveTemplateData(context, updatedCategories, listOf(result) + templates)

            result
        } catch (e: Exception) {
            Log.e("TemplateManager", "Failed to import external template", e)
            null
        }
    }

    /**
     * Copies the template document into the project directory from projectDir under a unique name
     * and returns a Project describing the copy, so editing it never changes the template. Returns
     * null when the source is missing or the copy fails.
     */
    suspend fun createProjectFromTemplate(context: Context, vm: PaintViewModel, template: CanvasTemplate): Project? = withContext(Dispatchers.IO) {
        val sourceFile = File(template.filePath)
        if (!sourceFile.exists()) return@withContext null

        val pd = projectDir(vm)
        if (!pd.exists()) pd.mkdirs()

        // Stamp format is month, day, underscore, hour, minute; template name "Page/1" becomes
        // "Page_1_" followed by that stamp.
        val sdf = java.text.SimpleDateFormat("MMdd_HHmm", java.util.Locale.getDefault())
        val dateStr = sdf.format(java.util.Date())
        val safeName = template.name.replace('/', '_').replace('\\', '_')
        var newName = "${safeName}_$dateStr"
        var targetFile = File(pd, "$newName.${sourceFile.extension}")

        var counter = 1
        // Several copies within the same minute get "_1", "_2" and so on appended after the stamp.
        while (targetFile.exists()) {
            newName = "${safeName}_${dateStr}_$counter"
            targetFile = File(pd, "$newName.${sourceFile.extension}")
            counter++
        }

        try {
            // With overwrite off, a file appearing between the name check and the copy makes
            // copyTo throw, returning null instead of replacing that file.
            sourceFile.copyTo(targetFile, overwrite = false)
        } catch (e: Exception) {
            Log.e("TemplateManager", "Failed to copy template to project", e)
            return@withContext null
        }

        Project(
            name = newName,
            width = template.width,
            height = template.height,
            dpi = template.dpi,
            filePath = targetFile.absolutePath,
            thumbnailPath = template.previewPath,
            layerCount = template.layerCount,
            lastModified = targetFile.lastModified(),
            isAnimation = template.isAnimation
        )
    }

    /**
     * An unknown id leaves the index untouched; file deletion errors are swallowed and the record
     * is removed regardless.
     */
    fun deleteTemplate(context: Context, id: String) {
        val (categories, templates) = loadTemplateData(context)
        val target = templates.find { it.id == id }
        if (target != null) {
            try {
                File(target.filePath).delete()
                if (target.previewPath.isNotEmpty()) File(target.previewPath).delete()
            } catch (_: Exception) {}
            saveTemplateData(context, categories, templates.filterNot { it.id == id })
        }
    }

    /**
     * The filter's predicate deletes a matching template's files and returns true to drop its
     * record; the index is saved even when no id matched.
     */
    fun batchDeleteTemplates(context: Context, ids: Set<String>) {
        val (categories, templates) = loadTemplateData(context)
        val updated = templates.filterNot { t ->
            if (t.id in ids) {
                try {
                    File(t.filePath).delete()
                    if (t.previewPath.isNotEmpty()) File(t.previewPath).delete()
                } catch (_: Exception) {}
                true
            } else false
        }
        saveTemplateData(context, categories, updated)
    }

    /**
     * An unknown id rewrites the same data; the new name is stored as given, without trimming or a
     * blank check.
     */
    fun renameTemplate(context: Context, id: String, newName: String) {
        val (categories, templates) = loadTemplateData(context)
        val updated = templates.map { if (it.id == id) it.copy(name = newName) else it }
        saveTemplateData(context, categories, updated)
    }

    /**
     * Moving into an unlisted category name also registers that name.
     */
    fun moveTemplateCategory(context: Context, id: String, newCategory: String) {
        val (categories, templates) = loadTemplateData(context)
        val updated = templates.map { if (it.id == id) it.copy(category = newCategory) else it }
        val updatedCategories = if (!categories.contains(newCategory) && newCategory != CATEGORY_ALL) {
            categories + newCategory
        } else categories
        saveTemplateData(context, updatedCategories, updated)
    }

    fun batchMoveTemplates(context: Context, ids: Set<String>, newCategory: String) {
        val (categories, templates) = loadTemplateData(context)
        val updated = templates.map { if (it.id in ids) it.copy(category = newCategory) else it }
        val updatedCategories = if (!categories.contains(newCategory) && newCategory != CATEGORY_ALL) {
            categories + newCategory
        } else categories
        saveTemplateData(context, updatedCategories, updated)
    }

    /**
     * The trimmed name is appended at the end; blank names, CATEGORY_ALL and existing names are
     * ignored.
     */
    fun addCategory(context: Context, categoryName: String) {
        val trimmed = categoryName.trim()
        if (trimmed.isEmpty()) return
        if (trimmed == CATEGORY_ALL) return
        val (categories, templates) = loadTemplateData(context)
        if (!categories.contains(trimmed)) {
            saveTemplateData(context, categories + trimmed, templates)
        }
    }

    /**
     * Renames in place, keeping the category's position, and moves its templates along. If the new
     * name already exists the stored list holds it twice until loadTemplateData collapses the
     * repeat on the next read.
     */
    fun renameCategory(context: Context, oldName: String, newName: String) {
        val trimmed = newName.trim()
        if (trimmed.isEmpty()) return
        if (trimmed == oldName || trimmed == CATEGORY_ALL) return
        val (categories, templates) = loadTemplateData(context)
        val updatedCategories = categories.map { if (it == oldName) trimmed else it }
        val updatedTemplates = templates.map { if (it.category == oldName) it.copy(category = trimmed) else it }
        saveTemplateData(context, updatedCategories, updatedTemplates)
    }

    fun deleteCategory(context: Context, categoryName: String) {
        // Neither the pseudo-category nor the fallback can be removed.
        if (categoryName == CATEGORY_ALL || categoryName == CATEGORY_UNCATEGORIZED) return
        val (categories, templates) = loadTemplateData(context)
        // Templates of the removed category move to the fallback category; their files are kept.
        val updatedCategories = categories.filter { it != categoryName }
        val updatedTemplates = templates.map {
            if (it.category == categoryName) it.copy(category = CATEGORY_UNCATEGORIZED) else it
        }
        saveTemplateData(context, updatedCategories, updatedTemplates)
    }
}
