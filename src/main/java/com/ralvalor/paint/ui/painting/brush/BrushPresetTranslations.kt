/*
 * Translates brush preset names into Simplified Chinese display titles, but only when the active
 * locale's language is Chinese. One read-only map holds every known title, keyed by the English
 * name in both its underscore form and its space form. getTranslatedDisplayName checks the locale
 * first through isChineseLanguage and then passes the name to getChineseTranslation.
 * getChineseTranslation strips a ".kpp" suffix and tries up to three exact key matches. The object
 * holds no mutable state, so the calls can be made in any order and from any thread.
 */
package com.ralvalor.paint.ui.painting.brush

import android.content.Context
import androidx.core.os.ConfigurationCompat
import java.util.Locale

/**
 * Provides Chinese (Simplified) translations for brush preset names.
 *
 * Preset files only carry English names, so this dictionary maps English preset
 * names (with spaces or underscores) to Chinese titles.
 *
 * When a user switches to Chinese, brush names will display in Chinese.
 * The original English name is still used internally for file lookup.
 */
object BrushPresetTranslations {
    
    /**
     * Kotlin creates the map once, when the object is first accessed, and only exposes it as a
     * read-only Map. Keys are matched exactly, so case, hyphens, digits and the letter prefix such
     * as "a)" must match character for character. Only underscores are normalized, and that
     * happens in getChineseTranslation. If a key were put twice, buildMap would keep the later
     * value and silently drop the earlier title.
     */
    private val ZH_CN_TRANSLATIONS: Map<String, String> = buildMap {
        // Group a) Eraser
        put("a)_Eraser_Circle", "a) 橡皮-1 圆")
        // The underscore and space forms of a name map to the same title. A raw file name such as
        // "a)_Eraser_Small.kpp" becomes "a)_Eraser_Small" after the suffix is stripped, and the
        // first lookup in getChineseTranslation finds this entry without any normalization.
        put("a)_Eraser_Small", "a) 橡皮-2 小")
        put("a)_Eraser_Soft", "a) 橡皮-3 软")
        // Space-form keys also serve names that mix underscores and spaces. For example, "a)
        // Eraser_Circle" misses the first lookup, becomes "a) Eraser Circle" when underscores are
        // replaced, and matches here.
        put("a) Eraser Circle", "a) 橡皮-1 圆")
        put("a) Eraser Small", "a) 橡皮-2 小")
        put("a) Eraser Soft", "a) 橡皮-3 软")
        
        // Group b) Basics
        put("b)_Airbrush_Soft", "b) 喷枪 软")
        // The replacement only turns underscores into spaces, so the hyphen in "Basic-1" survives
        // normalization and has to appear in both key forms exactly as the incoming name spells
        // it.
        put("b)_Basic-1", "b) 基本-1")
        put("b)_Basic-2_Opacity", "b) 基本-2 不透明度")
        put("b)_Basic-3_Flow", "b) 基本-3 流量")
        put("b)_Basic-4_Flow_Opacity", "b) 基本-4 流量 不透明度")
        put("b)_Basic-5_Size_Opacity", "b) 基本-5 大小 不透明度")
        // This key differs from the one above only in its last word, "default" versus "Opacity".
        // Each spelling needs its own entry, because no partial or prefix matching is done.
        put("b)_Basic-5_Size_default", "b) 基本-5 大小 默认")
        put("b)_Basic-6_Details", "b) 基本-6 精细")
        put("b) Airbrush Soft", "b) 喷枪 软")
        put("b) Basic-1", "b) 基本-1")
        put("b) Basic-2 Opacity", "b) 基本-2 不透明度")
        put("b) Basic-3 Flow", "b) 基本-3 流量")
        put("b) Basic-4 Flow Opacity", "b) 基本-4 流量 不透明度")
        put("b) Basic-5 Size Opacity", "b) 基本-5 大小 不透明度")
        // The lowercase "default" is significant. A name spelled "b) Basic-5 Size Default" would
        // match no key, and the lookup would return null.
        put("b) Basic-5 Size default", "b) 基本-5 大小 默认")
        put("b) Basic-6 Details", "b) 基本-6 精细")
        
        // Group c) Pencils
        put("c)_Pencil-1_Hard", "c) 铅笔-1 硬")
        put("c)_Pencil-2", "c) 铅笔-2")
        // Tokens such as "4B" are copied into the title unchanged, so the English and Chinese
        // names still share that grade marker.
        put("c)_Pencil-3_Large_4B", "c) 铅笔-3 大 4B")
        put("c)_Pencil-4_Soft", "c) 铅笔-4 软")
        put("c)_Pencil-5_Tilted", "c) 铅笔-5 倾斜")
        put("c)_Pencil-6_Quick_Shade", "c) 铅笔-6 快速调子")
        put("c) Pencil-1 Hard", "c) 铅笔-1 硬")
        put("c) Pencil-2", "c) 铅笔-2")
        put("c) Pencil-3 Large 4B", "c) 铅笔-3 大 4B")
        put("c) Pencil-4 Soft", "c) 铅笔-4 软")
        put("c) Pencil-5 Tilted", "c) 铅笔-5 倾斜")
        put("c) Pencil-6 Quick Shade", "c) 铅笔-6 快速调子")
        
        // Group d) Ink
        put("d)_Ink-1_Precision", "d) 勾线笔-1 精密")
        put("d)_Ink-2_Fineliner", "d) 勾线笔-2 细")
        // Some English words, such as "G Pen", are carried into the value untranslated. The value
        // is display text only and is never parsed.
        put("d)_Ink-3_Gpen", "d) 勾线笔-3 G Pen")
        put("d)_Ink-4_Pen_Rough", "d) 勾线笔-4 钢笔 粗糙")
        put("d)_Ink-7_Brush_Rough", "d) 勾线笔-7 笔刷 粗糙")
        // Normalizing "d)_Ink-8_Sumi-e" gives "d) Ink-8 Sumi-e". The inner hyphen survives, so the
        // space-form key must keep it too.
        put("d)_Ink-8_Sumi-e", "d) 勾线笔-8 水墨")
        put("d) Ink-1 Precision", "d) 勾线笔-1 精密")
        put("d) Ink-2 Fineliner", "d) 勾线笔-2 细")
        put("d) Ink-3 Gpen", "d) 勾线笔-3 G Pen")
        put("d) Ink-4 Pen Rough", "d) 勾线笔-4 钢笔 粗糙")
        put("d) Ink-7 Brush Rough", "d) 勾线笔-7 笔刷 粗糙")
        put("d) Ink-8 Sumi-e", "d) 勾线笔-8 水墨")
        
        // Group e) Marker
        put("e)_Marker_Chisel_Smooth", "e) 马克笔-1 方头 平滑")
        put("e)_Marker_Details", "e) 马克笔-2 精细")
        put("e)_Marker_Dry", "e) 马克笔-3 干")
        put("e) Marker Chisel Smooth", "e) 马克笔-1 方头 平滑")
        put("e) Marker Details", "e) 马克笔-2 精细")
        put("e) Marker Dry", "e) 马克笔-3 干")
        
        // Group f) Painting
        put("f)_Bristles-1_Details", "f) 鬃毛-1 精细")
        put("f)_Bristles-2_Flat_Rough", "f) 鬃毛-2 平头 粗糙")
        put("f)_Bristles-3_Large_Smooth", "f) 鬃毛-3 大 平滑")
        put("f)_Bristles-4_Glaze", "f) 鬃毛-4 厚涂")
        put("f)_Bristles-5_Flat", "f) 鬃毛-5 纯色")
        put("f)_Charcoal_Rock_Soft", "f) 炭块 软")
        put("f)_Dry_Roller", "f) 干滚筒")
        put("f) Bristles-1 Details", "f) 鬃毛-1 精细")
        put("f) Bristles-2 Flat Rough", "f) 鬃毛-2 平头 粗糙")
        put("f) Bristles-3 Large Smooth", "f) 鬃毛-3 大 平滑")
        put("f) Bristles-4 Glaze", "f) 鬃毛-4 厚涂")
        put("f) Bristles-5 Flat", "f) 鬃毛-5 纯色")
        put("f) Charcoal Rock Soft", "f) 炭块 软")
        put("f) Dry Roller", "f) 干滚筒")
        
        // Group g) Dry
        put("g)_Dry_Bristles", "g) 干画笔-1 鬃毛")
        // "g)_Dry_Bristles" and "g)_Dry_Bristles_Eroded" are separate keys. Exact matching keeps
        // the shorter name from answering a lookup for the longer one.
        put("g)_Dry_Bristles_Eroded", "g) 干画笔-2 鬃毛耗损")
        put("g)_Dry_Brushing", "g) 干画笔-3 笔刷")
        put("g)_Dry_Textured_Creases", "g) 干画笔-4 颜料皱褶")
        put("g) Dry Bristles", "g) 干画笔-1 鬃毛")
        put("g) Dry Bristles Eroded", "g) 干画笔-2 鬃毛耗损")
        put("g) Dry Brushing", "g) 干画笔-3 笔刷")
        put("g) Dry Textured Creases", "g) 干画笔-4 颜料皱褶")
        
        // Group h) Chalks
        put("h)_Chalk_Details", "h) 粉笔-1 精细")
        put("h)_Chalk_Grainy", "h) 粉笔-2 颗粒")
        put("h)_Chalk_Soft", "h) 粉笔-3 软")
        put("h)_Charcoal_Pencil_Medium", "h) 炭笔-2 中")
        put("h)_Charcoal_Pencil_Thin", "h) 炭笔-3 小")
        // This key spells "pencil" and "large" in lowercase, unlike its neighbours. An input of
        // "h)_Charcoal_Pencil_Large" would miss both this key and the space form below, and would
        // get null.
        put("h)_Charcoal_pencil_large", "h) 炭笔-1 大")
        put("h) Chalk Details", "h) 粉笔-1 精细")
        put("h) Chalk Grainy", "h) 粉笔-2 颗粒")
        put("h) Chalk Soft", "h) 粉笔-3 软")
        put("h) Charcoal Pencil Medium", "h) 炭笔-2 中")
        put("h) Charcoal Pencil Thin", "h) 炭笔-3 小")
        put("h) Charcoal pencil large", "h) 炭笔-1 大")
        
        // Group i) Wet
        put("i)_Wet_Bristles", "i) 湿画笔-1 鬃毛")
        put("i)_Wet_Bristles_Rough", "i) 湿画笔-2 鬃毛 粗糙")
        put("i)_Wet_Circle", "i) 湿画笔-3 圆")
        put("i)_Wet_Knife", "i) 湿画笔-4 刮刀")
        put("i)_Wet_Paint", "i) 湿画笔-5 颜料")
        put("i)_Wet_Paint_Details", "i) 湿画笔-6 颜料 精细")
        put("i)_Wet_Smear", "i) 湿画笔-7 涂抹")
        put("i)_Wet_Textured_Soft", "i) 湿画笔-8 纹理 软")
        put("i) Wet Bristles", "i) 湿画笔-1 鬃毛")
        put("i) Wet Bristles Rough", "i) 湿画笔-2 鬃毛 粗糙")
        put("i) Wet Circle", "i) 湿画笔-3 圆")
        put("i) Wet Knife", "i) 湿画笔-4 刮刀")
        put("i) Wet Paint", "i) 湿画笔-5 颜料")
        put("i) Wet Paint Details", "i) 湿画笔-6 颜料 精细")
        put("i) Wet Smear", "i) 湿画笔-7 涂抹")
        put("i) Wet Textured Soft", "i) 湿画笔-8 纹理 软")
        
        // Group j) Watercolors
        put("j)_WaterC_Basic_Lines-Dry", "j) 水彩-1 基本-1 描线 干")
        put("j)_WaterC_Basic_Lines-Wet", "j) 水彩-1 基本-2 描线 湿")
        put("j)_WaterC_Basic_Lines-Wet-Pattern", "j) 水彩-1 基本-3 描线 湿 纹理")
        // Normalizing "j)_WaterC_Basic_Round-Fringe_02" gives "j) WaterC Basic Round-Fringe 02".
        // The trailing "02" becomes a separate word, which is why the space-form key below ends in
        // " 02".
        put("j)_WaterC_Basic_Round-Fringe_02", "j) 水彩-1 基本-4 圆形 边缘 02")
        put("j)_WaterC_Basic_Round-Grain", "j) 水彩-1 基本-5 圆形 颗粒")
        put("j)_WaterC_Basic_Round-Grunge", "j) 水彩-1 基本-6 圆形 脏污")
        put("j)_WaterC_Flat_Big-Grain_Tilt", "j) 水彩-2 平头-1 大 颗粒 倾斜")
        put("j)_WaterC_Flat_Decay_Tilt", "j) 水彩-2 平头-2 残墨 倾斜")
        put("j)_WaterC_Special_Blobs", "j) 水彩-3 特效-1 斑点")
        put("j)_WaterC_Special_Splats", "j) 水彩-3 特效-2 泼溅")
        put("j)_WaterC_Spread", "j) 水彩-4 洇墨-1")
        put("j)_WaterC_Spread-Pattern", "j) 水彩-4 洇墨-2 纹理")
        put("j)_WaterC_Spread_WideArea", "j) 水彩-4 洇墨-3 大范围")
        put("j)_WaterC_Water-Pattern", "j) 水彩-5 水 纹理")
        // The titles from here to the end of group j use a different Chinese prefix from the
        // "WaterC" entries above, even though every key still starts with "j)".
        put("j)_Watercolor_Fringe", "j) 旧水彩-1 边缘")
        put("j)_Watercolor_Texture", "j) 旧水彩-2 纹理")
        put("j)_Waterpaint_Hard_Edges", "j) 旧水彩-3 边缘 硬")
        put("j)_Waterpaint_Soft_Edges", "j) 旧水彩-4 边缘 软")
        put("j) WaterC Basic Lines-Dry", "j) 水彩-1 基本-1 描线 干")
        put("j) WaterC Basic Lines-Wet", "j) 水彩-1 基本-2 描线 湿")
        put("j) WaterC Basic Lines-Wet-Pattern", "j) 水彩-1 基本-3 描线 湿 纹理")
        put("j) WaterC Basic Round-Fringe 02", "j) 水彩-1 基本-4 圆形 边缘 02")
        put("j) WaterC Basic Round-Grain", "j) 水彩-1 基本-5 圆形 颗粒")
        put("j) WaterC Basic Round-Grunge", "j) 水彩-1 基本-6 圆形 脏污")
        put("j) WaterC Flat Big-Grain Tilt", "j) 水彩-2 平头-1 大 颗粒 倾斜")
        put("j) WaterC Flat Decay Tilt", "j) 水彩-2 平头-2 残墨 倾斜")
        put("j) WaterC Special Blobs", "j) 水彩-3 特效-1 斑点")
        put("j) WaterC Special Splats", "j) 水彩-3 特效-2 泼溅")
        put("j) WaterC Spread", "j) 水彩-4 洇墨-1")
        put("j) WaterC Spread-Pattern", "j) 水彩-4 洇墨-2 纹理")
        put("j) WaterC Spread WideArea", "j) 水彩-4 洇墨-3 大范围")
        put("j) WaterC Water-Pattern", "j) 水彩-5 水 纹理")
        put("j) Watercolor Fringe", "j) 旧水彩-1 边缘")
        put("j) Watercolor Texture", "j) 旧水彩-2 纹理")
        put("j) Waterpaint Hard Edges", "j) 旧水彩-3 边缘 硬")
        put("j) Waterpaint Soft Edges", "j) 旧水彩-4 边缘 软")
        
        // Group k) Blenders
        put("k)_Blender_Basic", "k) 混合-1 基本")
        put("k)_Blender_Blur", "k) 混合-2 模糊")
        put("k)_Blender_Knife_Edge", "k) 混合-3 刮刀刀刃")
        put("k)_Blender_Pixelize", "k) 混合-4 像素化")
        put("k)_Blender_Rake", "k) 混合-5 刮刀 齿形")
        put("k)_Blender_Smear", "k) 混合-6 涂抹")
        put("k)_Blender_Textured_Soft", "k) 混合-7 纹理 软")
        put("k) Blender Basic", "k) 混合-1 基本")
        put("k) Blender Blur", "k) 混合-2 模糊")
        put("k) Blender Knife Edge", "k) 混合-3 刮刀刀刃")
        put("k) Blender Pixelize", "k) 混合-4 像素化")
        put("k) Blender Rake", "k) 混合-5 刮刀 齿形")
        put("k) Blender Smear", "k) 混合-6 涂抹")
        put("k) Blender Textured Soft", "k) 混合-7 纹理 软")
        
        // Group l) Color&Mix
        put("l)_Adjust_Color", "l) 调整-1 颜色")
        put("l)_Adjust_Dodge", "l) 调整-2 减淡")
        put("l)_Adjust_Lighten", "l) 调整-3 变亮")
        // The title holds a slash between two alternative Chinese terms. It comes back verbatim,
        // so callers receive that slash as part of the display text.
        put("l)_Adjust_Multiply", "l) 调整-4 相乘/正片叠底")
        put("l)_Adjust_Overlay_Burn", "l) 调整-5 叠加/加深")
        put("l) Adjust Color", "l) 调整-1 颜色")
        put("l) Adjust Dodge", "l) 调整-2 减淡")
        put("l) Adjust Lighten", "l) 调整-3 变亮")
        put("l) Adjust Multiply", "l) 调整-4 相乘/正片叠底")
        put("l) Adjust Overlay Burn", "l) 调整-5 叠加/加深")
        
        // Group m) Modulate
        put("m)_RGBA_01_Thick-dry", "m) RGBA 01 厚干颜料")
        put("m)_RGBA_02_Thickpaint", "m) RGBA 02 厚颜料")
        put("m)_RGBA_03_Rake", "m) RGBA 03 刮刀 齿形")
        put("m)_RGBA_04_Impasto", "m) RGBA 04 厚涂")
        put("m)_RGBA_05_Impasto-details", "m) RGBA 05 厚涂 细节")
        put("m)_RGBA_06_Rock", "m) RGBA 06 岩石")
        // The hyphen in "Thick-dry" is kept in both forms. Only "m)_RGBA_01_" has underscores that
        // the fallback lookup turns into spaces.
        put("m) RGBA 01 Thick-dry", "m) RGBA 01 厚干颜料")
        put("m) RGBA 02 Thickpaint", "m) RGBA 02 厚颜料")
        put("m) RGBA 03 Rake", "m) RGBA 03 刮刀 齿形")
        put("m) RGBA 04 Impasto", "m) RGBA 04 厚涂")
        put("m) RGBA 05 Impasto-details", "m) RGBA 05 厚涂 细节")
        put("m) RGBA 06 Rock", "m) RGBA 06 岩石")
        
        // Group t) Shapes
        put("t)_Shapes_Fill", "t) 形状-1 填充")
        put("t)_Shapes_Mecha", "t) 形状-2 机械")
        put("t)_Shapes_Rounded", "t) 形状-3 圆角")
        put("t)_Shapes_Spikes", "t) 形状-4 尖角")
        put("t)_Shapes_Square", "t) 形状-5 方条")
        put("t) Shapes Fill", "t) 形状-1 填充")
        put("t) Shapes Mecha", "t) 形状-2 机械")
        put("t) Shapes Rounded", "t) 形状-3 圆角")
        put("t) Shapes Spikes", "t) 形状-4 尖角")
        put("t) Shapes Square", "t) 形状-5 方条")
        
        // Group u) PixelArt
        put("u)_Pixel_Art", "u) 像素画-1")
        put("u)_Pixel_Art_Dithering", "u) 像素画-2 抖动")
        put("u)_Pixel_Art_Fill", "u) 像素画-3 铺色")
        put("u) Pixel Art", "u) 像素画-1")
        put("u) Pixel Art Dithering", "u) 像素画-2 抖动")
        put("u) Pixel Art Fill", "u) 像素画-3 铺色")
        
        // Group v) Artistic
        put("v)_Clone_Tool", "v) 克隆画笔")
        put("v)_Distort_Grow", "v) 变形-1 放大")
        put("v)_Distort_Move", "v) 变形-2 移动")
        put("v)_Distort_Shrink", "v) 变形-3 缩小")
        put("v)_Experimental_Webs", "v) 实验 线网")
        put("v)_Sketching-1_Chrome_Thin", "v) 草图-1 玻璃笔 小")
        put("v)_Sketching-2_Chrome_Large", "v) 草图-2 玻璃笔 大")
        put("v)_Sketching-3_Leaky", "v) 草图-3 羽毛笔 大墨量")
        put("v)_Texture_Impressionism", "v) 纹理 印象画派")
        put("v)_Texture_Pointillism", "v) 纹理 点彩画派")
        put("v) Clone Tool", "v) 克隆画笔")
        put("v) Distort Grow", "v) 变形-1 放大")
        put("v) Distort Move", "v) 变形-2 移动")
        put("v) Distort Shrink", "v) 变形-3 缩小")
        put("v) Experimental Webs", "v) 实验 线网")
        put("v) Sketching-1 Chrome Thin", "v) 草图-1 玻璃笔 小")
        put("v) Sketching-2 Chrome Large", "v) 草图-2 玻璃笔 大")
        put("v) Sketching-3 Leaky", "v) 草图-3 羽毛笔 大墨量")
        put("v) Texture Impressionism", "v) 纹理 印象画派")
        put("v) Texture Pointillism", "v) 纹理 点彩画派")
        
        // Group w) Structural
        put("w)_Texture_Normal_Map", "w) 纹理 法线贴图")
        // A group with a single preset still needs both the underscore and the space spelling, for
        // the same two lookup paths as the larger groups.
        put("w) Texture Normal Map", "w) 纹理 法线贴图")
        
        // Group x) Filters
        put("x)_Filter_Blur", "x) 滤镜 模糊")
        put("x)_Filter_Sharpen", "x) 滤镜 锐化")
        put("x) Filter Blur", "x) 滤镜 模糊")
        put("x) Filter Sharpen", "x) 滤镜 锐化")
        
        // Group y) Textures
        put("y)_Screentone_Moire", "y) 网点-1 摩尔纹")
        put("y)_Screentone_Pressure", "y) 网点-2 压力响应")
        put("y)_Screentones_Regular", "y) 网点-3 常规")
        put("y)_Texture_Big", "y) 纹理-01 大")
        put("y)_Texture_Crackles", "y) 纹理-02 石纹")
        put("y)_Texture_Hair", "y) 纹理-03 毛发")
        put("y)_Texture_Large_Splat", "y) 纹理-04 泼溅 大")
        put("y)_Texture_Noise", "y) 纹理-05 杂色")
        put("y)_Texture_Random_Particles", "y) 纹理-06 随机粒子")
        put("y)_Texture_Reptile", "y) 纹理-07 蛇鳞")
        put("y)_Texture_Snow_Pile", "y) 纹理-08 雪堆")
        put("y)_Texture_Spines", "y) 纹理-09 裂隙")
        put("y)_Texture_Splat", "y) 纹理-10 泼溅")
        put("y)_Texture_Spray", "y) 纹理-11 喷涂")
        put("y)_Texture_Starfield", "y) 纹理-12 星海")
        put("y)_Texture_Wood_Fiber", "y) 纹理-13 木质纤维")
        put("y) Screentone Moire", "y) 网点-1 摩尔纹")
        put("y) Screentone Pressure", "y) 网点-2 压力响应")
        put("y) Screentones Regular", "y) 网点-3 常规")
        put("y) Texture Big", "y) 纹理-01 大")
        put("y) Texture Crackles", "y) 纹理-02 石纹")
        put("y) Texture Hair", "y) 纹理-03 毛发")
        put("y) Texture Large Splat", "y) 纹理-04 泼溅 大")
        put("y) Texture Noise", "y) 纹理-05 杂色")
        put("y) Texture Random Particles", "y) 纹理-06 随机粒子")
        put("y) Texture Reptile", "y) 纹理-07 蛇鳞")
        put("y) Texture Snow Pile", "y) 纹理-08 雪堆")
        put("y) Texture Spines", "y) 纹理-09 裂隙")
        put("y) Texture Splat", "y) 纹理-10 泼溅")
        put("y) Texture Spray", "y) 纹理-11 喷涂")
        put("y) Texture Starfield", "y) 纹理-12 星海")
        put("y) Texture Wood Fiber", "y) 纹理-13 木质纤维")
        
        // Group z) Contents
        put("z)_Stamp_Bokeh", "z) 图章-01 散景")
        put("z)_Stamp_Floor", "z) 图章-02 地面")
        put("z)_Stamp_Grass", "z) 图章-03 草丛 清晰")
        put("z)_Stamp_Grass_Patch", "z) 图章-04 草丛 模糊")
        put("z)_Stamp_Hearts", "z) 图章-05 心形")
        put("z)_Stamp_Herbals", "z) 图章-06 花草")
        put("z)_Stamp_Leaves", "z) 图章-07 树叶")
        put("z)_Stamp_Mountains_Distant", "z) 图章-08 山峰 远眺")
        put("z)_Stamp_Shoujo_Bubbles", "z) 图章-09 少女漫画泡泡")
        put("z)_Stamp_Sparkles", "z) 图章-10 闪光")
        put("z)_Stamp_Stylised_Tree", "z) 图章-11 树丛 风格化")
        put("z)_Stamp_Vegetal", "z) 图章-12 植物")
        put("z)_Stamp_Water", "z) 图章-13 水面")
        put("z) Stamp Bokeh", "z) 图章-01 散景")
        put("z) Stamp Floor", "z) 图章-02 地面")
        put("z) Stamp Grass", "z) 图章-03 草丛 清晰")
        put("z) Stamp Grass Patch", "z) 图章-04 草丛 模糊")
        put("z) Stamp Hearts", "z) 图章-05 心形")
        put("z) Stamp Herbals", "z) 图章-06 花草")
        put("z) Stamp Leaves", "z) 图章-07 树叶")
        put("z) Stamp Mountains Distant", "z) 图章-08 山峰 远眺")
        put("z) Stamp Shoujo Bubbles", "z) 图章-09 少女漫画泡泡")
        put("z) Stamp Sparkles", "z) 图章-10 闪光")
        put("z) Stamp Stylised Tree", "z) 图章-11 树丛 风格化")
        put("z) Stamp Vegetal", "z) 图章-12 植物")
        put("z) Stamp Water", "z) 图章-13 水面")

        // Basic brushes
        put("Basic tip gaussian", "基本 笔尖 高斯")
        put("Basic tip soft", "基本 笔尖 柔和")
        put("Basic tip default", "基本 笔尖 默认")
        put("Basic wet soft", "基本 湿 柔和")
        put("Basic wet", "基本 湿")
        put("Basic circle", "基本 圆形")
        put("Basic mix soft", "基本 混合 柔和")
        put("Basic mix", "基本 混合")
        // Names without a letter prefix follow the same pairing. For example, "Basic_tip_soft.kpp"
        // is found by the first lookup, and "Basic tip_soft" is found by the second after
        // normalization.
        put("Basic_tip_gaussian", "基本 笔尖 高斯")
        put("Basic_tip_soft", "基本 笔尖 柔和")
        put("Basic_tip_default", "基本 笔尖 默认")
        put("Basic_wet_soft", "基本 湿 柔和")
        put("Basic_wet", "基本 湿")
        put("Basic_circle", "基本 圆形")
        put("Basic_mix_soft", "基本 混合 柔和")
        put("Basic_mix", "基本 混合")

        // Eraser brushes
        put("Eraser soft", "橡皮擦 软")
        put("Eraser hard", "橡皮擦 硬")
        put("Eraser circle", "橡皮擦 圆")
        put("Eraser_soft", "橡皮擦 软")
        put("Eraser_hard", "橡皮擦 硬")
        put("Eraser_circle", "橡皮擦 圆")

        // Airbrush
        put("Airbrush eraser", "喷枪 橡皮擦")
        put("Airbrush linear noisy", "喷枪 线性 噪声")
        put("Airbrush linear", "喷枪 线性")
        put("Airbrush pressure", "喷枪 压力")
        put("Airbrush_eraser", "喷枪 橡皮擦")
        put("Airbrush_linear_noisy", "喷枪 线性 噪声")
        put("Airbrush_linear", "喷枪 线性")
        put("Airbrush_pressure", "喷枪 压力")

        // Pencil brushes
        put("Pencil HB", "铅笔 HB")
        put("Pencil 2B", "铅笔 2B")
        put("Pencil tilt", "铅笔 倾斜")
        put("Pencil texture", "铅笔 纹理")
        put("Pencil_HB", "铅笔 HB")
        put("Pencil_2B", "铅笔 2B")
        put("Pencil_tilt", "铅笔 倾斜")
        put("Pencil_texture", "铅笔 纹理")

        // Pastel brushes
        put("Pastel texture large", "彩色粉笔 纹理 大")
        put("Pastel texture thin", "彩色粉笔 纹理 小")
        put("Pastel_texture_large", "彩色粉笔 纹理 大")
        put("Pastel_texture_thin", "彩色粉笔 纹理 小")

        // Ink brushes
        put("Ink circle 10", "勾线笔 圆形 10")
        put("Ink circle 05", "勾线笔 圆形 05")
        put("Ink ballpen", "勾线笔 圆珠笔")
        put("Ink tilt 10", "勾线笔 倾斜 10")
        put("Ink tilt 20", "勾线笔 倾斜 20")
        put("Ink gpen 10", "勾线笔 G Pen 10")
        put("Ink gpen 25", "勾线笔 G Pen 25")
        put("Ink brush 25", "勾线笔 笔刷 25")
        // The key starts with a lowercase "ink", unlike the other Ink entries. "Ink precision 03"
        // would therefore not match.
        put("ink precision 03", "勾线笔 精密 03")
        put("Ink_circle_10", "勾线笔 圆形 10")
        put("Ink_circle_05", "勾线笔 圆形 05")
        put("Ink_ballpen", "勾线笔 圆珠笔")
        put("Ink_tilt_10", "勾线笔 倾斜 10")
        put("Ink_tilt_20", "勾线笔 倾斜 20")
        put("Ink_gpen_10", "勾线笔 G Pen 10")
        put("Ink_gpen_25", "勾线笔 G Pen 25")
        put("Ink_brush_25", "勾线笔 笔刷 25")
        put("ink_precision_03", "勾线笔 精密 03")

        // Sketch brushes
        put("Sketch", "草图")
        put("Sketch ink small", "草图 勾线笔 小")
        put("Sketch ink big", "草图 勾线笔 大")
        put("Sketch line", "草图 干墨")
        put("Sketch shade", "草图 调子")
        put("Sketch chrome", "草图 玻璃笔")
        put("Sketch fur", "草图 毛发")
        put("Sketch wires", "草图 粘连")
        put("Sketch speedpaint shade", "草图 速涂 调子")
        put("Sketch speedpaint", "草图 速涂")
        put("Sketch shade wash", "草图 调子 冲染")
        put("Sketch_ink_small", "草图 勾线笔 小")
        put("Sketch_ink_big", "草图 勾线笔 大")
        put("Sketch_line", "草图 干墨")
        put("Sketch_shade", "草图 调子")
        put("Sketch_chrome", "草图 玻璃笔")
        put("Sketch_fur", "草图 毛发")
        put("Sketch_wires", "草图 粘连")
        put("Sketch_speedpaint_shade", "草图 速涂 调子")
        put("Sketch_speedpaint", "草图 速涂")
        put("Sketch_shade_wash", "草图 调子 冲染")

        // Spray/Splat brushes
        put("Spray splat", "喷雾喷溅")
        // "Spray_splat" would already normalize to "Spray splat" above, but listing it lets the
        // first lookup succeed without the replace call.
        put("Spray_splat", "喷雾喷溅")

        // Special brushes
        put("Special particles crazy", "特殊 粒子 抖动")
        put("Special FuzzyColor", "特殊 模糊颜色")
        put("Special dyna dots", "特殊 动态 点状")
        put("Special_particles_crazy", "特殊 粒子 抖动")
        put("Special_FuzzyColor", "特殊 模糊颜色")
        put("Special_dyna_dots", "特殊 动态 点状")

        // Screentone
        put("Screentones", "网点")
        put("Screentones eraser", "网点 橡皮擦")
        put("Screentones_eraser", "网点 橡皮擦")

        // Sparkle
        put("Sparkle wet soft", "点状 湿 柔和")
        put("Sparkle wet", "点状 湿")
        put("Sparkle_wet_soft", "点状 湿 柔和")
        put("Sparkle_wet", "点状 湿")

        // Block brushes
        put("Block tilt", "色块 倾斜")
        put("Block wet tilt", "色块 湿 倾斜")
        put("Block mix tilt", "色块 混合 倾斜")
        put("Block basic", "色块 基本")
        put("Block fuzzy", "色块 模糊")
        put("Block bristles", "色块 鬃毛")
        put("Block textured 1", "色块 纹理 1")
        put("Block textured 2", "色块 纹理 2")
        put("Block_tilt", "色块 倾斜")
        put("Block_wet_tilt", "色块 湿 倾斜")
        put("Block_mix_tilt", "色块 混合 倾斜")
        put("Block_basic", "色块 基本")
        put("Block_fuzzy", "色块 模糊")
        put("Block_bristles", "色块 鬃毛")
        put("Block_textured_1", "色块 纹理 1")
        put("Block_textured_2", "色块 纹理 2")

        // Blender
        put("Blender Blur", "混合 模糊")
        put("Blender_Blur", "混合 模糊")

        // Layout brushes
        put("Layout block", "构图 平头")
        put("Layout pen", "构图 钢笔")
        put("Layout oval", "构图 椭圆")
        put("Layout circle soft", "构图 圆形 软")
        put("Layout_block", "构图 平头")
        put("Layout_pen", "构图 钢笔")
        put("Layout_oval", "构图 椭圆")
        put("Layout_circle_soft", "构图 圆形 软")

        // Curve brushes
        put("Curve ink", "曲线 勾线笔")
        put("Curve curvy", "曲线 弯曲")
        put("Curve smooth", "曲线 平滑")
        put("Curve recurvy", "曲线 弯曲 2")
        put("Curve_ink", "曲线 勾线笔")
        put("Curve_curvy", "曲线 弯曲")
        put("Curve_smooth", "曲线 平滑")
        put("Curve_recurvy", "曲线 弯曲 2")

        // Fill brushes
        put("Fill block", "铺色 方形")
        put("Fill circle", "铺色 圆形")
        put("Fill_block", "铺色 方形")
        put("Fill_circle", "铺色 圆形")

        // Grid brushes
        put("Grid square 25", "网格 方格 25")
        put("Grid_square_25", "网格 方格 25")

        // Circle Quick brushes
        put("Quick circle big", "快速 圆形 大")
        put("Quick circle huge", "快速 圆形 超大")
        put("Quick circle layout", "快速 圆形 构图")
        put("Quick_circle_big", "快速 圆形 大")
        put("Quick_circle_huge", "快速 圆形 超大")
        put("Quick_circle_layout", "快速 圆形 构图")

        // Clone tool
        put("Clone tool", "克隆工具")
        put("Clone_tool", "克隆工具")

        // Move tool
        put("Move tool", "移动工具")
        put("Move_tool", "移动工具")

        // FX brushes
        put("FX splat starfield", "特效 泼溅 星空")
        put("FX overlay", "特效 叠加")
        put("FX glow add", "特效 发光 减淡 相加")
        put("FX explode", "特效 爆炸")
        put("FX color HSY", "特效 颜色 HSY")
        put("FX blur light", "特效 模糊 光照")
        put("FX_splat_starfield", "特效 泼溅 星空")
        put("FX_overlay", "特效 叠加")
        put("FX_glow_add", "特效 发光 减淡 相加")
        put("FX_explode", "特效 爆炸")
        put("FX_color_HSY", "特效 颜色 HSY")
        put("FX_blur_light", "特效 模糊 光照")

        // Hatch brushes
        put("Hatch cross small", "排线 交叉 小")
        put("Hatch cross regular", "排线 交叉 普通")
        put("Hatch diag S", "排线 斜线 细")
        put("Hatch diag fat", "排线 斜线 粗")
        put("Hatch crispy", "排线 干净")
        put("Hatch noisy", "排线 杂点")
        put("Hatch moire", "排线 摩尔纹")
        put("Hatch_cross_small", "排线 交叉 小")
        put("Hatch_cross_regular", "排线 交叉 普通")
        put("Hatch_diag_S", "排线 斜线 细")
        put("Hatch_diag_fat", "排线 斜线 粗")
        put("Hatch_crispy", "排线 干净")
        put("Hatch_noisy", "排线 杂点")
        put("Hatch_moire", "排线 摩尔纹")

        // Shape brushes
        put("Shape fill", "形状 填充")
        put("Shape smooth", "形状 平滑")
        put("Shape_fill", "形状 填充")
        put("Shape_smooth", "形状 平滑")

        // Pixelart brushes
        put("Pixelart round", "像素画 圆形")
        put("Pixelart square", "像素画 方形")
        put("Pixelart dither", "像素画 抖动")
        // "pixel1" is lowercase and has no separator, so it matches only an input of exactly
        // "pixel1" or "pixel1.kpp".
        put("pixel1", "像素 1")
        put("Pixelart_round", "像素画 圆形")
        put("Pixelart_square", "像素画 方形")
        put("Pixelart_dither", "像素画 抖动")

        // Tangent normal brushes
        put("Tangent normal pixel", "切线空间法线像素")
        put("Tangent normal hairy", "切线空间法线起毛")
        put("Tangent normal drawing angle", "切线空间法线笔画方向")
        put("Tangent normal y inverted", "切线空间法线 Y 翻转")
        put("Tangent normal basic", "切线空间法线基本")
        put("Tangent_normal_pixel", "切线空间法线像素")
        put("Tangent_normal_hairy", "切线空间法线起毛")
        put("Tangent_normal_drawing_angle", "切线空间法线笔画方向")
        put("Tangent_normal_y_inverted", "切线空间法线 Y 翻转")
        put("Tangent_normal_basic", "切线空间法线基本")

        // Rake brushes
        put("Rake texture", "刮刀 纹理")
        put("Rake bristle dry", "刮刀 齿状 鬃毛 干")
        put("Rake_texture", "刮刀 纹理")
        put("Rake_bristle_dry", "刮刀 齿状 鬃毛 干")

        // Oils brushes
        put("Oils bristle", "油画 鬃毛")
        put("Oils knife", "油画 刮刀")
        put("Oils_bristle", "油画 鬃毛")
        put("Oils_knife", "油画 刮刀")

        // Texture brushes
        put("Texture hair", "纹理 毛发")
        put("Texture fuzzy", "纹理 模糊")
        put("Texture leaves fuzzy", "纹理 树叶 模糊")
        // This key starts with "Textured", not "Texture". The lookup only hits when the incoming
        // name uses that exact stem.
        put("Textured tilt", "纹理 倾斜")
        put("Texture_hair", "纹理 毛发")
        put("Texture_fuzzy", "纹理 模糊")
        put("Texture_leaves_fuzzy", "纹理 树叶 模糊")
        put("Textured_tilt", "纹理 倾斜")

        // Bristle brushes
        put("Bristle Details", "鬃毛 精细")
        put("Bristle Large", "鬃毛 大")
        put("Bristle Special Blender", "鬃毛 特殊 混合")
        put("Bristle Squared", "鬃毛 方形")
        put("Bristle Tapered", "鬃毛 锥形")
        put("Bristle Texture", "鬃毛 纹理")
        put("Bristle frottis", "鬃毛 擦印")
        put("Bristle_Details", "鬃毛 精细")
        put("Bristle_Large", "鬃毛 大")
        put("Bristle_Special_Blender", "鬃毛 特殊 混合")
        put("Bristle_Squared", "鬃毛 方形")
        put("Bristle_Tapered", "鬃毛 锥形")
        put("Bristle_Texture", "鬃毛 纹理")
        put("Bristle_frottis", "鬃毛 擦印")
        // The plural "Bristles" keys are distinct from the singular "Bristle" keys above. Each
        // spelling must be listed separately for its own presets.
        put("Bristles wet", "鬃毛 湿")
        put("Bristles textured", "鬃毛 纹理 2")
        put("Bristles mix", "鬃毛 混合")
        put("Bristles hairy", "鬃毛 刷毛")
        put("Bristles_wet", "鬃毛 湿")
        put("Bristles_textured", "鬃毛 纹理 2")
        put("Bristles_mix", "鬃毛 混合")
        put("Bristles_hairy", "鬃毛 刷毛")

        // Brush dotted/textured
        put("Brush dotted", "笔刷 点状")
        put("Brush textured", "笔刷 纹理")
        put("Brush_dotted", "笔刷 点状")
        put("Brush_textured", "笔刷 纹理")

        // Smudge brushes
        put("Smudge soft", "涂抹 柔和")
        put("Smudge water", "涂抹 水面")
        put("Smudge textured", "涂抹 纹理")
        put("Smudge block tilt", "涂抹 方块 倾斜")
        put("Smudge rake 2", "涂抹 刮刀 齿状 2")
        put("Smudge rake", "涂抹 刮刀 齿状")
        put("Smudge_soft", "涂抹 柔和")
        put("Smudge_water", "涂抹 水面")
        put("Smudge_textured", "涂抹 纹理")
        put("Smudge_block_tilt", "涂抹 方块 倾斜")
        put("Smudge_rake_2", "涂抹 刮刀 齿状 2")
        put("Smudge_rake", "涂抹 刮刀 齿状")

        // Splat brushes
        put("Splat mix cells", "泼溅 混合 斑点")
        // Titles within one English group are not forced to share a prefix. "Splat mix cells" uses
        // a different leading Chinese word from the other Splat entries, and each value is shown
        // exactly as written.
        put("Splat texture 2", "喷溅 纹理 2")
        put("Splat texture", "喷溅 纹理")
        put("Splat wet cells", "喷溅 湿 斑点")
        put("Splat_mix_cells", "泼溅 混合 斑点")
        put("Splat_texture_2", "喷溅 纹理 2")
        put("Splat_texture", "喷溅 纹理")
        put("Splat_wet_cells", "喷溅 湿 斑点")

        // Splatter brushes
        put("Splatter thin", "泼溅 稀疏")
        put("Splatter_thin", "泼溅 稀疏")

        // Sponge brushes
        put("Sponge texture", "海绵 纹理")
        // This is the final put. Once the buildMap block ends, the map is fixed, and lookups
        // cannot add or change entries.
        put("Sponge_texture", "海绵 纹理")
    }

    /**
     * Get the Chinese title for a brush preset name.
     * Tries multiple lookup strategies with normalized names.
     * 
     * @param presetName The English preset name (with or without .kpp extension)
     * @return Chinese title if available, null otherwise
     */
    fun getChineseTranslation(presetName: String): String? {
        // removeSuffix removes only one trailing ".kpp" and is case-sensitive. "Pencil_HB.kpp"
        // becomes "Pencil_HB", "Pencil_HB.KPP" is left unchanged, and "X.kpp.kpp" becomes "X.kpp".
        // A name without the suffix passes through as is.
        val cleanName = presetName.removeSuffix(".kpp")
        // The first non-null result of three lookups wins. The first tries the stripped name as
        // given, the second turns every underscore into a space, and the third uses the untouched
        // input, which differs from cleanName only when ".kpp" was removed. For example, "c)
        // Pencil-5_Tilted.kpp" becomes "c) Pencil-5_Tilted", misses, then becomes "c) Pencil-5
        // Tilted" and matches. An empty string or a name with no matching key falls through all
        // three and returns null.
        return ZH_CN_TRANSLATIONS[cleanName]
            ?: ZH_CN_TRANSLATIONS[cleanName.replace('_', ' ')]
            ?: ZH_CN_TRANSLATIONS[presetName]
    }
    
    /**
     * Check if the current locale is Chinese
     */
    fun isChineseLanguage(context: Context? = null): Boolean {
        // With a Context, the locale comes from that context's resource configuration, so it
        // follows the app's current configuration. Without one, the process-wide default is used.
        val locale = if (context != null) {
            // get(0) takes the first, most preferred locale in the configuration's list. When the
            // list is empty it yields null, and the elvis operator on the next line falls back to
            // Locale.getDefault().
            ConfigurationCompat.getLocales(context.resources.configuration).get(0) 
                ?: Locale.getDefault()
        } else {
            // This branch is taken whenever the caller omits the context or passes null, which the
            // default argument allows.
            Locale.getDefault()
        }
        // Only the language subtag is compared, so a locale tagged "zh" with any region or script,
        // for example "zh-CN" or "zh-TW", returns true and receives the Simplified titles. Any
        // other language returns false.
        return locale.language.equals("zh", ignoreCase = true)
    }
    
    /**
     * Get translated display name for a preset, or null if no translation available.
     * Only returns a translation if:
     * 1. Current locale is Chinese
     * 2. A translation exists for this preset
     * 
     * @param context Android context to determine locale
     * @param presetName The English preset name (with or without .kpp extension)
     * @return Chinese title if available and locale is Chinese, null otherwise
     */
    fun getTranslatedDisplayName(context: Context?, presetName: String): String? {
        // The locale is checked before the lookup, so non-Chinese users always get null and no map
        // access happens.
        if (!isChineseLanguage(context)) return null
        // The result can still be null when the locale is Chinese but none of the three lookups in
        // getChineseTranslation finds a key.
        return getChineseTranslation(presetName)
    }
}
