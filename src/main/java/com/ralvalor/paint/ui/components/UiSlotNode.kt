/*
 * Ties a slot's occlusion entry to this node's lifetime. Attaching takes a fresh owner token from
 * the view model. Each global positioning pushes root-space bounds and density-scaled shadow pads
 * under that token. Detach or reset clears the slot for it.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.UiPanelSlot

internal class UiSlotNode(
    var vm: PaintViewModel,
    var slot: UiPanelSlot,
    var density: Float,
) : Modifier.Node(), GlobalPositionAwareModifierNode {
    /**
     * Zero means not registered, and both unregister and onGloballyPositioned check for it.
     */
    private var ownerToken: Int = 0

    override fun onAttach() {
        register()
    }

    override fun onDetach() { unregister() }

    override fun onReset() { unregister() }

    fun register() {
        ownerToken = vm.panelOcclusion.nextToken()
    }

    fun unregister() {
        if (ownerToken != 0) {
            vm.panelOcclusion.clear(slot, ownerToken)
            ownerToken = 0
        }
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        // Positions that arrive before register or after unregister are dropped.
        if (!coordinates.isAttached || ownerToken == 0) return
        val b = coordinates.boundsInRoot()
        // Shadow pads are kept in dp on the slot and scaled to pixels here; e.g. 8dp at density 2
        // becomes 16.
        vm.panelOcclusion.update(
            slot,
            ownerToken,
            b.left,
            b.top,
            b.right,
            b.bottom,
            slot.shadowPadHDp * density,
            slot.shadowPadTopDp * density,
            slot.shadowPadBottomDp * density,
        )
    }
}
