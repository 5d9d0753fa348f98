package com.ralvalor.paint.core

import android.graphics.Bitmap
import java.util.UUID

// Colour: the brush colour (pushed to the engine with each stroke), the colour panel's page
// state, and the palettes (colours as "#RRGGBB").

fun updateBrushColor(vm: PaintViewModel, hex: String) {
    vm.brushColor = hex
}

fun PaintViewModel.swapColors() {
    val c = brushColor
    brushColor = brushSecondaryColor
    brushSecondaryColor = c
}

fun PaintViewModel.updateColorPanelTab(tab: Int) { colorPanelTab = tab }
fun PaintViewModel.updateColorHarmonySubTab(tab: Int) { colorHarmonySubTab = tab }
fun PaintViewModel.updateColorHarmonyMode(name: String) { colorHarmonyModeName = name }
fun PaintViewModel.updateColorHarmonyBaseHue(hue: Float) { colorHarmonyBaseHue = hue }

/** The sphere page shades from the given colour. */
fun PaintViewModel.updateColorSphereBaseHex(hex: String) { colorSphereBaseHex = hex }

private fun PaintViewModel.editPalette(id: String, f: (PaintViewModel.ColorPaletteItem) -> PaintViewModel.ColorPaletteItem) {
    allPalettes = allPalettes.map { if (it.id == id) f(it) else it }
}

fun PaintViewModel.addColorToPalette(id: String, hex: String) =
    editPalette(id) { it.copy(colors = it.colors + hex.uppercase()) }

fun PaintViewModel.removeColorFromPalette(id: String, index: Int) =
    editPalette(id) { p -> p.copy(colors = p.colors.filterIndexed { i, _ -> i != index }) }

fun PaintViewModel.renamePalette(id: String, name: String) = editPalette(id) { it.copy(name = name) }

fun PaintViewModel.createNewPalette(name: String, colors: List<String>) {
    val p = PaintViewModel.ColorPaletteItem(UUID.randomUUID().toString(), name, colors)
    allPalettes = allPalettes + p
    if (defaultPaletteId.isEmpty()) defaultPaletteId = p.id
}

fun PaintViewModel.duplicatePalette(id: String) {
    val p = allPalettes.firstOrNull { it.id == id } ?: return
    allPalettes = allPalettes + p.copy(id = UUID.randomUUID().toString())
}

fun PaintViewModel.deletePalette(id: String) {
    allPalettes = allPalettes.filter { it.id != id }
    if (defaultPaletteId == id) defaultPaletteId = allPalettes.firstOrNull()?.id ?: ""
}

fun PaintViewModel.setDefaultPalette(id: String) { defaultPaletteId = id }

/** A new palette of the picture's main colours: the bitmap scaled down to 4x4, repeats dropped. */
fun PaintViewModel.importPaletteFromBitmap(bitmap: Bitmap, name: String) {
    val small = Bitmap.createScaledBitmap(bitmap, 4, 4, true)
    val colors = (0 until 16).map { String.format("#%06X", 0xFFFFFF and small.getPixel(it % 4, it / 4)) }.distinct()
    createNewPalette(name, colors)
}
