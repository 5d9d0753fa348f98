package com.ralvalor.paint.model

/** An entry of the canvas edit menu: a clipboard command or a quick action. */
sealed interface CanvasEditAction {
    /** [capability] is the bit the core reports when the command can run (1 copy, 2 cut, 4 paste). */
    enum class Clipboard(val capability: Int) : CanvasEditAction { CUT(2), COPY(1), PASTE(4) }

    data class Shortcut(val action: QuickAction) : CanvasEditAction

    companion object {
        /** Every action that can be put in the menu, in catalog order. */
        val available: List<CanvasEditAction> =
            Clipboard.entries + QuickAction.entries.map { Shortcut(it) }

        val defaults: List<CanvasEditAction> = listOf(
            Clipboard.CUT, Clipboard.COPY, Clipboard.PASTE,
            Shortcut(QuickAction.UNDO), Shortcut(QuickAction.REDO), Shortcut(QuickAction.DESELECT),
        )

        private fun token(a: CanvasEditAction): String = when (a) {
            is Clipboard -> "clip:${a.name}"
            is Shortcut -> "qa:${a.action.name}"
        }

        /** Comma-separated tokens, in order. */
        fun encode(actions: List<CanvasEditAction>): String = actions.joinToString(",") { token(it) }

        /** Reads [encode]'s form; unknown tokens and repeats are dropped. */
        fun decode(s: String): List<CanvasEditAction> =
            s.split(',').mapNotNull { t -> available.find { token(it) == t.trim() } }.distinct()
    }
}
