/*
 * Zero-argument callback that passes the chosen model to create3DLayer, then calls onDismiss.
 */
package com.ralvalor.paint.ui.painting.layers

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.create3DLayer
import com.ralvalor.paint.model.BuiltinModel3D

internal class Model3DPickerConfirm(private val vm: PaintViewModel, private val model: BuiltinModel3D, private val onDismiss: () -> Unit) : () -> Unit {
    /**
     * If create3DLayer throws, onDismiss is never called.
     */
    override fun invoke() { vm.create3DLayer(model); onDismiss() }
}
