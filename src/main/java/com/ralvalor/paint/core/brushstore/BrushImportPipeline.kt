/*
 * Imports brush presets and their brush-tip and pattern resources into the app, and registers
 * imported presets so they can later be duplicated or forgotten. An archive is first read into a
 * Parsed (presets, resources and skipped entries). Its resources are written to disk next, which
 * yields a rename map. commit then stores each preset under a display name not already taken, with
 * references to renamed resources rewritten. In the v2 path a kpp is kept as a snapshot plus an
 * identity and overrides, then built into presetDir. Otherwise the patched bytes are written to
 * disk directly.
 */
package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.KppHelper
import java.io.File
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * 导入管线:单文件、包(.bundle/.zip)与 ABR 的导入,以及复制与遗忘。
 */
object BrushImportPipeline {

  /** snapshot 来源里的 provenance 值。 */
  const val PROVENANCE_IMPORT = "import"
  /**
   * Source provenance written by importAbr, alongside PROVENANCE_IMPORT used by commit.
   */
  const val PROVENANCE_ABR = "abr"
  /** 单文件导入使用的包名。 */
  const val SINGLE_FILE_PACK = "导入"
  /** 包内再嵌包的最大递归深度。 */
  const val MAX_DEPTH = 2

  /**
   * wantedName is the file stem without extension, ext is lowercased without the dot, and pack is
   * the archive file name or SINGLE_FILE_PACK.
   */
  data class Incoming(
    val wantedName: String,
    val ext: String,
    val bytes: ByteArray,
    val pack: String,
  )

  /** 包内资源(kind = "brushes" | "patterns")。 */
  data class Resource(val kind: String, val name: String, val bytes: ByteArray)

  /**
   * Nested archives are merged into a single Parsed, so presets and resources from every level sit
   * in the same lists.
   */
  data class Parsed(
    val presets: List<Incoming>,
    val resources: List<Resource>,
    /** 没装上的条目:ABR、超出深度的嵌套包。 */
    val skipped: List<String>,
  )

  /** 预设扩展名判定(.kpp / .myb)。 */
  private fun isPreset(n: String): Boolean =
    n.endsWith(".kpp", true) || n.endsWith(".myb", true)

  /**
   * Matched case-insensitively; decides both recursion and what counts as a skipped nested
   * archive.
   */
  private fun isArchive(n: String): Boolean =
    n.endsWith(".bundle", true) || n.endsWith(".zip", true)

  /**
   * 递归到包里。**预设只收包根或 `paintoppresets/` 下的 kpp/myb**。
   * `brushes/`、`patterns/` 原样收进资源段;嵌套包最多钻 [MAX_DEPTH] 层。
   */
  fun parseArchive(bytes: ByteArray, pack: String, depth: Int = 0): Parsed {
    val presets = ArrayList<Incoming>()
    val resources = ArrayList<Resource>()
    val skipped = ArrayList<String>()
    ZipInputStream(bytes.inputStream()).use { zin ->
      var entry = zin.nextEntry
      while (entry != null) {
        // Backslashes are normalised first, so the "../" and "__MACOSX/" checks and the folder
        // split also work on entries written with Windows separators.
        val name = entry.name.replace('\\', '/')
        // Directories, entries containing "../" and macOS resource-fork folders are never read.
        if (!entry.isDirectory && "../" !in name && !name.startsWith("__MACOSX/")) {
          val base = name.substringAfterLast('/')
          // parent is only the immediate folder name: "x/paintoppresets/a.kpp" gives
          // "paintoppresets", and a root-level "a.kpp" gives "".
          val parent = name.substringBeforeLast('/', "").substringAfterLast('/')
          if (base.isNotBlank() && !base.startsWith(".")) {
            when {
              // Branch order matters. A kpp or myb in any folder other than the root or
              // paintoppresets is not a preset: under brushes/ it becomes a resource, and
              // elsewhere it matches no branch and is silently dropped.
              isPreset(base) && (parent.isEmpty() || parent.equals("paintoppresets", true)) ->
                presets += Incoming(
                  base.substringBeforeLast('.'),
                  base.substringAfterLast('.').lowercase(),
                  zin.readBytes(),
                  pack,
                )
              parent.equals("brushes", true) ->
                resources += Resource("brushes", base, zin.readBytes())
              parent.equals("patterns", true) ->
                resources += Resource("patterns", base, zin.readBytes())
              // With MAX_DEPTH = 2, archives found at depth 0 and 1 are opened, and one found at
              // depth 2 falls through to the skipped branch.
              isArchive(base) && depth < MAX_DEPTH -> {
                val inner = parseArchive(zin.readBytes(), pack, depth + 1)
                presets += inner.presets
                resources += inner.resources
                skipped += inner.skipped
              }
              // The full entry path is recorded, not just the base name.
              base.endsWith(".abr", true) || isArchive(base) -> skipped += name
            }
          }
        }
        entry = zin.nextEntry
      }
    }
    return Parsed(presets, resources, skipped)
  }

  /** 重名判定范围 = 已登记身份名 ∪ 磁盘已有预设名。 */
  fun takenNames(presetDir: File): Set<String> {
    // Registered identity names are combined with the stems of kpp and myb files already in
    // presetDir.
    val taken = BrushIdentity.all().mapTo(HashSet()) { it.name }
    presetDir.listFiles()?.forEach { f ->
      if (f.isFile && isPreset(f.name)) taken += f.nameWithoutExtension
    }
    return taken
  }

  /** 重名加后缀:`name`→`name 2`、`name 3`…,大小写不敏感。 */
  fun uniqueCopyName(base: String, taken: Set<String>): String {
    // Comparison is case-insensitive: with taken {"Ink", "ink 2"}, base "INK" tests "ink" and then
    // "ink 2" as taken, and returns "INK 3".
    val lower = taken.mapTo(HashSet()) { it.lowercase() }
    if (base.lowercase() !in lower) return base
    var n = 2
    while ((base + " $n").lowercase() in lower) n++
    return base + " $n"
  }

  /**
   * Drops the last extension and replaces every character outside \w, the CJK range and '-' with
   * '_': "My Pack.zip" becomes "My_Pack". A blank result becomes "import".
   */
  private fun safePack(pack: String): String {
    val s = pack.substringBeforeLast('.')
    return s.replace(Regex("[^\\w\\u4e00-\\u9fa5-]"), "_").ifBlank { "import" }
  }

  /**
   * 资源落盘。同名 + 同字节 → 复用磁盘已有那份(不算冲突);同名 + 字节不同 →
   * 给这次入包的这份改 `pack__` 名。
   * 返回 `包内原名 → 实际落盘名` 的映射,供 [rewriteRefs] 改写预设引用。
   */
  fun installResources(
    resources: List<Resource>,
    brushDir: File,
    patternDir: File,
    pack: String,
  ): Map<String, String> {
    // Holds only resources stored under a name different from the one in the pack; newly written
    // and reused same-name files are left out.
    val renames = LinkedHashMap<String, String>()
    for (res in resources) {
      val dir = if (res.kind == "patterns") patternDir else brushDir
      dir.mkdirs()
      val first = File(dir, res.name)
      if (!first.exists()) {
        AtomicFiles.write(first, res.bytes)
        continue
      }
      // 逐字节比对而非时间戳/大小。
      if (first.readBytes().contentEquals(res.bytes)) {
        BrushDiagnostics.log("import_resource_reuse", "kind" to res.kind, "name" to res.name)
        continue
      }
      // 首选 pack__name,被占且字节不同则 pack__stem_2.ext、_3…,保住扩展名。
      val prefixed = safePack(pack) + "__" + res.name
      val ext = res.name.substringAfterLast('.', "")
      var target = prefixed
      var n = 2
      while (true) {
        val file = File(dir, target)
        if (!file.exists()) {
          AtomicFiles.write(file, res.bytes)
          break
        }
        // A candidate that already holds identical bytes is reused, and it is still recorded as a
        // rename.
        if (file.readBytes().contentEquals(res.bytes)) break
        target = (prefixed.substringBeforeLast('.') + "_" + n + "." + ext).removeSuffix(".")
        n++
      }
      renames[res.name] = target
      BrushDiagnostics.log("import_resource_renamed", "kind" to res.kind, "from" to res.name, "to" to target)
    }
    return renames
  }

  /**
   * 资源改名 → 预设引用的覆盖值。返回 `键 → 新值`:
   * **主笔刷**(`filename` 改名后的 `brush_definition`)、`requiredBrushFile`、
   * `requiredBrushFilesList`(列表里含旧名才改);**纹理**优先按 `PatternFileName`
   * 的文件名匹配,否则按 `Name`,命中时 `PatternMD5`/`PatternMD5Sum` 置空。
   */
  fun rewriteRefs(xml: String, renames: Map<String, String>): Map<String, String> {
    // With nothing renamed, no references can change, so the XML is not read.
    if (renames.isEmpty()) return emptyMap()
    val out = LinkedHashMap<String, String>()
    // The filename attribute is set on a patched copy only to derive the new brush_definition
    // value. The other keys are compared against the unpatched xml.
    val briefOld = KppXml.brushAttr(xml, "filename")
    val briefNew = briefOld?.let { renames[it] }
    if (briefOld != null && briefNew != null) {
      val patched = KppXml.setBrushAttr(xml, "filename", briefNew)
      KppXml.mainBrushDef(patched)?.let { out["brush_definition"] = it }
      if (KppXml.get(xml, "requiredBrushFile") == briefOld) {
        out["requiredBrushFile"] = briefNew
      }
      KppXml.get(xml, "requiredBrushFilesList")?.let { list ->
        val members = list.split(',', ';').map { it.trim() }
        if (briefOld in members) {
          out["requiredBrushFilesList"] = Regex("[^,;]+").replace(list) { m ->
            if (m.value.trim() == briefOld) m.value.replace(briefOld, briefNew) else m.value
          }
        }
      }
    }
    val filePath = KppXml.get(xml, "Texture/Pattern/PatternFileName")
    val patName = KppXml.get(xml, "Texture/Pattern/Name")
    // Both '/' and '\' are stripped, so the basename matches the pack's resource name whichever
    // separator the path used.
    val patBase = filePath?.substringAfterLast('/')?.substringAfterLast('\\')
    // A match on the PatternFileName basename wins, and Name is only tried when that gives no
    // rename.
    val patNew = patBase?.let { renames[it] } ?: patName?.let { renames[it] }
    if (patNew != null) {
      // Only keys already present in the XML are overridden.
      filePath?.let { out["Texture/Pattern/PatternFileName"] = patNew }
      patName?.let { out["Texture/Pattern/Name"] = patNew }
      // The MD5 keys are cleared only when present.
      if (KppXml.get(xml, "Texture/Pattern/PatternMD5") != null) {
        out["Texture/Pattern/PatternMD5"] = ""
      }
      if (KppXml.get(xml, "Texture/Pattern/PatternMD5Sum") != null) {
        out["Texture/Pattern/PatternMD5Sum"] = ""
      }
    }
    return out
  }

  /**
   * 落盘(冲突加后缀)+ 登记(快照 + 身份 + 引用覆盖)。返回**实际**显示名清单。
   *
   * v2 且为 kpp:存快照、登记身份、覆盖进覆盖仓,再物化;否则把覆盖直接写进 xml 后落盘。
   */
  fun commit(
    presets: List<Incoming>,
    renames: Map<String, String>,
    presetDir: File,
    v2: Boolean,
  ): List<Imported> {
    presetDir.mkdirs()
    // Each chosen name is added to taken, so two presets in one import with the same wanted name
    // get different names.
    val taken = takenNames(presetDir).toMutableSet()
    val out = ArrayList<Imported>()
    for (inc in presets) {
      val name = BrushIdentity.uniqueDisplayName(inc.wantedName, inc.pack, taken)
      taken += name
      val isKpp = inc.ext.equals("kpp", true)
      // A kpp whose XML cannot be read is logged and left out of the result. A myb gets xml =
      // null, so it never has overrides.
      val xml = if (isKpp) KppHelper.readPresetXml(inc.bytes, true) else null
      if (isKpp && xml == null) {
        BrushDiagnostics.log("import_skipped", "name" to inc.wantedName, "reason" to "unreadable")
        continue
      }
      val overrides = if (xml != null) rewriteRefs(xml, renames) else emptyMap()
      // v2 kpp: the original bytes go into the snapshot unchanged, and resource renames live only
      // in the override store. materialize comes last because it builds the file from the
      // snapshot, identity and overrides just registered.
      if (v2 && isKpp) {
        val id = BrushIdentity.newImportedId()
        val source = JSONObject()
        source.put("provenance", PROVENANCE_IMPORT)
        source.put("pack", inc.pack)
        source.put("file", "${inc.wantedName}.${inc.ext}")
        source.put("md5", BrushDiagnostics.md5(inc.bytes))
        PresetSnapshotStore.putImported(id, inc.ext, inc.bytes, source)
        BrushIdentity.register(
          BrushIdentity.Entry(id, name, inc.ext, BrushIdentity.Kind.IMPORTED, inc.pack),
        )
        if (overrides.isNotEmpty()) {
          BrushOverrideStore.replace(id, BrushOverrideStore.Overrides(rawKeys = overrides))
        }
        EffectivePresetBuilder.materialize(id, presetDir)
        out += Imported(name, inc.ext, id, inc.wantedName, inc.pack)
      } else {
        // Non-v2 kpp or any myb: overrides are non-empty only for a kpp, and each key is applied
        // to the XML before the bytes are written.
        val bytes = if (overrides.isNotEmpty()) {
          var patched = KppHelper.readPresetXml(inc.bytes, false)!!
          overrides.forEach { (k, v) -> patched = KppXml.set(patched, k, v) }
          KppHelper.replacePresetXml(inc.bytes, patched)
        } else inc.bytes
        // The written file uses the deduplicated name, not wantedName.
        AtomicFiles.write(File(presetDir, "$name.${inc.ext}"), bytes)
        out += Imported(name, inc.ext, null, inc.wantedName, inc.pack)
      }
      BrushDiagnostics.log(
        "import", "name" to name, "wanted" to inc.wantedName, "pack" to inc.pack,
        "id" to out.last().id, "renamed" to (name != inc.wantedName), "rawKeys" to overrides.size,
      )
    }
    return out
  }

  data class Imported(
    val name: String,
    val ext: String,
    val id: String?,
    val wantedName: String,
    val pack: String,
  )

  data class Result(val imported: List<Imported>, val resourceRenames: Map<String, String>)

  /** 单文件导入入口(文件名作期望显示名;不解包)。 */
  fun importFile(fileName: String, bytes: ByteArray, presetDir: File, v2: Boolean): Result {
    /**
     * "Soft.Round.KPP" gives stem "Soft.Round" and ext "kpp". A name with no dot gives the whole
     * name for both.
     */
    val stem = fileName.substringBeforeLast('.')
    val ext = fileName.substringAfterLast('.').lowercase()
    return Result(
      commit(listOf(Incoming(stem, ext, bytes, SINGLE_FILE_PACK)), emptyMap(), presetDir, v2),
      emptyMap(),
    )
  }

  /** 包导入入口:解析、资源落盘、预设提交(引用按资源改名改写)。 */
  fun importArchive(
    fileName: String,
    bytes: ByteArray,
    presetDir: File,
    brushDir: File,
    patternDir: File,
    v2: Boolean,
  ): Result {
    // The archive file name serves as the pack for every preset and as the prefix source for
    // safePack.
    val parsed = parseArchive(bytes, fileName)
    parsed.skipped.forEach {
      BrushDiagnostics.log("import_entry_skipped", "pack" to fileName, "entry" to it)
    }
    // Resources are installed before commit so the rename map is complete when references are
    // rewritten.
    val renames = installResources(parsed.resources, brushDir, patternDir, fileName)
    return Result(commit(parsed.presets, renames, presetDir, v2), renames)
  }

  /**
   * ABR 转出的 kpp 作为导入登记:快照来源里记下转换器版本、`abrParams`、
   * `appBaseline`,有 `officialBp` 时一并记下。返回导入 id。
   */
  fun importAbr(
    name: String,
    kppBytes: ByteArray,
    abrParams: JSONObject,
    converterVersion: Int,
    pack: String,
    presetDir: File,
    appBaseline: JSONObject = JSONObject(),
    officialBp: JSONObject? = null,
  ): String {
    // The name is registered as given. No takenNames or uniqueDisplayName check is done here.
    val id = BrushIdentity.newImportedId()
    val source = JSONObject()
    source.put("provenance", PROVENANCE_ABR)
    source.put("pack", pack)
    source.put("file", "$name.kpp")
    source.put("md5", BrushDiagnostics.md5(kppBytes))
    source.put("abrConverterVersion", converterVersion)
    source.put("abrParams", abrParams)
    source.put("appBaseline", appBaseline)
    if (officialBp != null) source.put("officialBp", officialBp)
    PresetSnapshotStore.putImported(id, "kpp", kppBytes, source)
    BrushIdentity.register(BrushIdentity.Entry(id, name, "kpp", BrushIdentity.Kind.IMPORTED, pack))
    EffectivePresetBuilder.materialize(id, presetDir)
    BrushDiagnostics.log("import_abr", "name" to name, "id" to id, "pack" to pack, "converter" to converterVersion)
    return id
  }

  /** 把磁盘上现存的 kpp 登记为导入;已登记则直接返回其 id。 */
  fun adoptFile(name: String, presetDir: File, provenance: String, pack: String = ""): String? {
    // An already registered name returns its id without reading the file.
    BrushIdentity.entryForName(name)?.let { return BrushIdentity.idForName(name) }
    val file = File(presetDir, "$name.kpp")
    if (!file.isFile) return null
    val bytes = file.readBytes()
    // Unreadable kpp files return null and nothing is registered. No materialize is done, since
    // the file already exists on disk.
    if (KppHelper.readPresetXml(bytes, true) == null) return null
    val id = BrushIdentity.newImportedId()
    val source = JSONObject()
    source.put("provenance", provenance)
    source.put("pack", pack)
    source.put("file", file.name)
    source.put("md5", BrushDiagnostics.md5(bytes))
    PresetSnapshotStore.putImported(id, "kpp", bytes, source)
    BrushIdentity.register(BrushIdentity.Entry(id, name, "kpp", BrushIdentity.Kind.IMPORTED, pack))
    BrushDiagnostics.log("adopt", "name" to name, "id" to id, "provenance" to provenance)
    return id
  }

  /** 复制 = 源快照字节 + 源覆盖的新导入,以新名登记。返回新 id。 */
  fun duplicate(srcId: String, newName: String, presetDir: File): String? {
    // Returns null when the source has no identity entry or no snapshot bytes.
    val src = BrushIdentity.entry(srcId) ?: return null
    val bytes = PresetSnapshotStore.read(srcId) ?: return null
    val id = BrushIdentity.newImportedId()
    val ext = src.ext
    val source = JSONObject()
    source.put("provenance", "duplicate")
    source.put("from", srcId)
    source.put("pack", src.pack)
    source.put("md5", BrushDiagnostics.md5(bytes))
    // 继承源来源里的 appBaseline / officialBp。
    PresetSnapshotStore.source(srcId)?.optJSONObject("appBaseline")?.let { source.put("appBaseline", it) }
    PresetSnapshotStore.source(srcId)?.optJSONObject("officialBp")?.let { source.put("officialBp", it) }
    PresetSnapshotStore.putImported(id, ext, bytes, source)
    BrushIdentity.register(
      BrushIdentity.Entry(id, newName, src.ext, BrushIdentity.Kind.IMPORTED, src.pack),
    )
    // Overrides are copied after the new identity is registered and before materialize, so the
    // built file includes the source's edits.
    BrushOverrideStore.copy(srcId, id)
    EffectivePresetBuilder.materialize(id, presetDir)
    BrushDiagnostics.log("duplicate", "from" to srcId, "id" to id, "name" to newName)
    return id
  }

  /** 遗忘导入预设:清覆盖、身份、快照与基线缓存;非导入的预设不动。 */
  fun forget(name: String) {
    val entry = BrushIdentity.entryForName(name)
    // Names that are not registered, or not of kind IMPORTED, are left untouched.
    if (entry == null || entry.kind != BrushIdentity.Kind.IMPORTED) return
    // Every store entry keyed by the id is cleared: overrides, identity, snapshot and the baseline
    // cache.
    BrushOverrideStore.clear(entry.id)
    BrushIdentity.remove(entry.id)
    PresetSnapshotStore.removeImported(entry.id)
    PresetReadback.clearBaselineCache(entry.id)
    BrushDiagnostics.log("forget", "name" to name, "id" to entry.id)
  }

}
