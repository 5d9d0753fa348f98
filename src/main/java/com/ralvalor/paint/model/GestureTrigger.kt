/*
 * Touch gestures that can fire an action, each with a stable string id used in the serialized
 * config.
 */
package com.ralvalor.paint.model

enum class GestureTrigger(val id: String) {
    SINGLE_FINGER_TOUCH_SLIDE("single_finger_touch_slide"),
    TWO_FINGER_TAP("two_finger_tap"),
    TWO_FINGER_DOUBLE_TAP("two_finger_double_tap"),
    TWO_FINGER_LONG_PRESS("two_finger_long_press"),
    THREE_FINGER_TAP("three_finger_tap"),
    THREE_FINGER_DOUBLE_TAP("three_finger_double_tap"),
    THREE_FINGER_LONG_PRESS("three_finger_long_press"),
    THREE_FINGER_SWIPE_DOWN("three_finger_swipe_down"),
    THREE_FINGER_SWIPE_UP("three_finger_swipe_up"),
    THREE_FINGER_SWIPE_LEFT("three_finger_swipe_left"),
    THREE_FINGER_SWIPE_RIGHT("three_finger_swipe_right"),
    FOUR_FINGER_TAP("four_finger_tap"),
    SINGLE_FINGER_LONG_PRESS("single_finger_long_press"),
    QUICK_PINCH("quick_pinch"),
    NONE("none");

    companion object {
        /**
         * Unknown or stale ids fall back to NONE, so a bad stored value leaves the action
         * unassigned and does not throw.
         */
        fun fromId(id: String): GestureTrigger =
            GestureTrigger.entries.find { it.id == id } ?: NONE
    }
}
