/*
 * Finds a thumbnail bitmap for a template in three steps. It first uses the stored preview path if
 * that file exists, then a cached sibling file named after the template, and finally an image
 * extracted from a .revp or .kra zip archive into that cached file. A decoded bitmap is stored in
 * TemplateThumbCache under uriKey; otherwise the result is null.
 */
package com.ralvalor.paint.ui.create

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ralvalor.paint.model.CanvasTemplate
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipFile

/**
 * 模板缩略图加载。
 *
 * 若 [template.previewPath] 为空或文件不存在，尝试从模板文件（.kra/.revp）
 * 中提取内嵌缩略图并缓存到磁盘。提取的 Bitmap 存入 [TemplateThumbCache]。
 *
 * @param template 模板元数据
 * @param file 模板文件
 * @param uriKey 缓存 key
 * @return 加载完成的缩略图 Bitmap，失败时返回 null
 */
internal fun loadTemplateThumbnail(
    template: CanvasTemplate,
    file: File,
    uriKey: String
): Bitmap? {
    var previewPath = template.previewPath

    // 若 previewPath 为空或文件不存在，尝试从 .revp/.kra 中提取内嵌预览图
    if ((previewPath.isEmpty() || !File(previewPath).exists()) && file.exists()) {
        // Example: for /t/sky.kra the cached file is /t/sky_thumb.png, so later calls skip
        // extraction.
        val thumbFile = File(file.parentFile, "${file.nameWithoutExtension}_thumb.png")
        // A zero-length file counts as missing, so extraction is tried again.
        if (thumbFile.exists() && thumbFile.length() > 0) {
            previewPath = thumbFile.absolutePath
        } else {
            val ext = file.extension.lowercase(Locale.ROOT)
            if (ext == "revp" || ext == "kra") {
                try {
                    ZipFile(file).use { zip ->
                        val thumbEntry = zip.getEntry("thumbnail.png")
                            ?: zip.getEntry("preview.png")
                            ?: zip.getEntry("mergedimage.png")
                        if (thumbEntry != null) {
                            zip.getInputStream(thumbEntry).use { input ->
                                FileOutputStream(thumbFile).use { out ->
                                    input.copyTo(out)
                                }
                            }
                            // Checked again because an empty entry leaves previewPath unchanged.
                            if (thumbFile.exists() && thumbFile.length() > 0) {
                                previewPath = thumbFile.absolutePath
                            }
                        }
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    return if (previewPath.isNotEmpty() && File(previewPath).exists()) {
        try {
            // When decodeFile returns null, nothing is cached.
            BitmapFactory.decodeFile(previewPath)?.also {
                TemplateThumbCache.put(uriKey, it)
            }
        } catch (_: Exception) {
            null
        }
    } else {
        null
    }
}
