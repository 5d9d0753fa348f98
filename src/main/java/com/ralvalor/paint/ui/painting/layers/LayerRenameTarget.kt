/*
 * Holds a layer index together with a name, visible only within this file.
 */
package com.ralvalor.paint.ui.painting.layers

private data class LayerRenameTarget(val index: Int, val name: String)
