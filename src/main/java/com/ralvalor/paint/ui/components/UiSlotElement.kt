package com.ralvalor.paint.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.UiPanelSlot

/** Reports [slot]'s bounds/shadow into [PaintViewModel.panelOcclusion]. */
internal fun Modifier.uiSlot(
    vm: PaintViewModel,
    slot: UiPanelSlot,
    density: Float,
): Modifier = this then UiSlotElement(vm, slot, density)

/**
 * Because this is a data class, its equality over vm, slot and density decides when Compose calls
 * update on the node.
 */
private data class UiSlotElement(
    val vm: PaintViewModel,
    val slot: UiPanelSlot,
    val density: Float,
) : ModifierNodeElement<UiSlotNode>() {
    override fun create() = UiSlotNode(vm, slot, density)
    override fun update(node: UiSlotNode) {
        // Re-înregistrează doar când slot/vm se schimbă efectiv; altfel
        // actualizează doar density.
        if (node.vm !== vm || node.slot !== slot) {
            // Unregister before swapping fields so that clear reaches the old vm and slot.
            node.unregister()
            node.vm = vm
            node.slot = slot
            node.density = density
            // Re-register dacă node-ul e încă atașat
            if (node.isAttached) node.register()
        } else {
            node.density = density
        }
    }

}
