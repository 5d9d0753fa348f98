/*
 * Immutable mapping from each gesture action to the trigger that fires it. deserialize starts from
 * the defaults and overlays "action:trigger" entries parsed from a string, and serialize writes
 * the same format back. withMapping returns a new config and keeps a trigger from being shared by
 * moving its previous owner to NONE. getActionForTrigger does the reverse lookup used when a
 * gesture is recognized.
 */
package com.ralvalor.paint.model

data class GestureConfig(
    val mappings: Map<GestureAction, GestureTrigger> = DEFAULT_MAPPINGS,
) {
    companion object {
        /**
         * Each action starts with its own trigger, and CLEAR_LAYER starts with none.
         */
        val DEFAULT_MAPPINGS: Map<GestureAction, GestureTrigger> = mapOf(
            GestureAction.QUICK_MENU to GestureTrigger.THREE_FINGER_SWIPE_DOWN,
            GestureAction.UNDO to GestureTrigger.TWO_FINGER_TAP,
            GestureAction.REDO to GestureTrigger.THREE_FINGER_TAP,
            GestureAction.FULLSCREEN to GestureTrigger.FOUR_FINGER_TAP,
            GestureAction.EYEDROPPER to GestureTrigger.SINGLE_FINGER_LONG_PRESS,
            GestureAction.FIT_CANVAS to GestureTrigger.QUICK_PINCH,
            GestureAction.CLEAR_LAYER to GestureTrigger.NONE,
        )

        /**
         * For each action, the triggers offered as choices, with NONE always last.
         */
        val SUPPORTED_TRIGGERS: Map<GestureAction, List<GestureTrigger>> = mapOf(
            GestureAction.QUICK_MENU to listOf(
                GestureTrigger.SINGLE_FINGER_TOUCH_SLIDE,
                GestureTrigger.THREE_FINGER_SWIPE_DOWN,
                GestureTrigger.THREE_FINGER_SWIPE_UP,
                GestureTrigger.FOUR_FINGER_TAP,
                GestureTrigger.THREE_FINGER_TAP,
                GestureTrigger.THREE_FINGER_DOUBLE_TAP,
                GestureTrigger.THREE_FINGER_LONG_PRESS,
                GestureTrigger.NONE,
            ),
            GestureAction.UNDO to listOf(
                GestureTrigger.TWO_FINGER_TAP,
                GestureTrigger.TWO_FINGER_DOUBLE_TAP,
                GestureTrigger.THREE_FINGER_SWIPE_LEFT,
                GestureTrigger.NONE,
            ),
            GestureAction.REDO to listOf(
                GestureTrigger.THREE_FINGER_TAP,
                GestureTrigger.FOUR_FINGER_TAP,
                GestureTrigger.THREE_FINGER_DOUBLE_TAP,
                GestureTrigger.THREE_FINGER_SWIPE_RIGHT,
                GestureTrigger.NONE,
            ),
            GestureAction.FULLSCREEN to listOf(
                GestureTrigger.FOUR_FINGER_TAP,
                GestureTrigger.THREE_FINGER_SWIPE_UP,
                GestureTrigger.TWO_FINGER_DOUBLE_TAP,
                GestureTrigger.NONE,
            ),
            GestureAction.EYEDROPPER to listOf(
                GestureTrigger.SINGLE_FINGER_LONG_PRESS,
                GestureTrigger.TWO_FINGER_LONG_PRESS,
                GestureTrigger.NONE,
            ),
            GestureAction.FIT_CANVAS to listOf(
                GestureTrigger.QUICK_PINCH,
                GestureTrigger.TWO_FINGER_DOUBLE_TAP,
                GestureTrigger.FOUR_FINGER_TAP,
                GestureTrigger.NONE,
            ),
            GestureAction.CLEAR_LAYER to listOf(
                GestureTrigger.THREE_FINGER_SWIPE_LEFT,
                GestureTrigger.THREE_FINGER_SWIPE_RIGHT,
                GestureTrigger.THREE_FINGER_LONG_PRESS,
                GestureTrigger.NONE,
            ),
        )

        fun deserialize(serialized: String?): GestureConfig {
            if (serialized.isNullOrBlank()) return GestureConfig(DEFAULT_MAPPINGS)
            // Starting from the defaults means that actions missing from the string keep their
            // default trigger.
            val map = DEFAULT_MAPPINGS.toMutableMap()
            serialized.split(";").forEach { entry ->
                val parts = entry.split(":")
                // Entries without exactly one colon are skipped, so
                // "undo:two_finger_double_tap;bogus" sets UNDO and ignores "bogus".
                if (parts.size == 2) {
                    val action = GestureAction.fromId(parts[0])
                    // An unknown trigger id becomes NONE, which leaves that action unassigned.
                    val trigger = GestureTrigger.fromId(parts[1])
                    // Unknown action ids resolve to NONE and are dropped instead of being stored.
                    if (action != GestureAction.NONE) {
                        map[action] = trigger
                    }
                }
            }
            return GestureConfig(map)
        }
    }

    fun getTrigger(action: GestureAction): GestureTrigger =
        mappings[action] ?: GestureTrigger.NONE

    fun getActionForTrigger(trigger: GestureTrigger): GestureAction? {
        // NONE can belong to several unassigned actions, so it never maps back to an action.
        if (trigger == GestureTrigger.NONE) return null
        // If two actions share a trigger, the first one in the map's iteration order wins.
        return mappings.entries.firstOrNull { it.value == trigger }?.key
    }

    /**
     * Maps [action] to [trigger], moving any existing owner of that trigger to NONE (displaced).
     * Returns the updated config plus the action that was displaced (if any).
     */
    fun withMapping(action: GestureAction, trigger: GestureTrigger): Pair<GestureConfig, GestureAction?> {
        val mutable = mappings.toMutableMap()
        var displaced: GestureAction? = null
        if (trigger != GestureTrigger.NONE) {
            // For example, with UNDO on TWO_FINGER_TAP, mapping REDO to TWO_FINGER_TAP sets UNDO
            // to NONE and returns UNDO as the displaced action. Re-assigning an action's own
            // trigger displaces nothing.
            displaced = mappings.entries.firstOrNull { it.key != action && it.value == trigger }?.key
            if (displaced != null) {
                mutable[displaced] = GestureTrigger.NONE
            }
        }
        mutable[action] = trigger
        return GestureConfig(mutable) to displaced
    }

    fun serialize(): String =
        mappings.entries.joinToString(";") { (action, trigger) ->
            "${action.id}:${trigger.id}"
        }
}
