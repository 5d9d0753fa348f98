/*
 * Stand-in for androidx.graphics.surface.SurfaceControlCompat from androidx.graphics:graphics-core,
 * which Maven Central does not serve. Only what the front-buffer overlay touches: the type and its
 * Transaction, handed to the CanvasFrontBufferedRenderer callbacks.
 */
package androidx.graphics.surface

class SurfaceControlCompat internal constructor() {
    class Transaction internal constructor()
}
