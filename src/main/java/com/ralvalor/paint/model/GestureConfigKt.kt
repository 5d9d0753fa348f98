/*
 * Maps gesture actions and triggers to the Android string resources for their labels and
 * descriptions, for display in settings. Each when has no else branch, so adding an enum entry
 * fails to compile until it gets a resource here.
 */
@file:JvmName("GestureConfigKt")

package com.ralvalor.paint.model

import com.ralvalor.paint.R

/**
 * Returns the resource id of the action's short display name.
 */
fun GestureAction.labelRes(): Int = when (this) {
    GestureAction.QUICK_MENU -> R.string.gesture_action_quick_menu
    GestureAction.UNDO -> R.string.gesture_action_undo
    GestureAction.REDO -> R.string.gesture_action_redo
    GestureAction.FULLSCREEN -> R.string.gesture_action_fullscreen
    GestureAction.EYEDROPPER -> R.string.gesture_action_eyedropper
    GestureAction.FIT_CANVAS -> R.string.gesture_action_fit_canvas
    GestureAction.CLEAR_LAYER -> R.string.gesture_action_clear_layer
    GestureAction.NONE -> R.string.gesture_action_none
}

/**
 * Returns the resource id of the longer description. NONE has no description string and reuses its
 * label.
 */
fun GestureAction.descRes(): Int = when (this) {
    GestureAction.QUICK_MENU -> R.string.gesture_action_quick_menu_desc
    GestureAction.UNDO -> R.string.gesture_action_undo_desc
    GestureAction.REDO -> R.string.gesture_action_redo_desc
    GestureAction.FULLSCREEN -> R.string.gesture_action_fullscreen_desc
    GestureAction.EYEDROPPER -> R.string.gesture_action_eyedropper_desc
    GestureAction.FIT_CANVAS -> R.string.gesture_action_fit_canvas_desc
    GestureAction.CLEAR_LAYER -> R.string.gesture_action_clear_layer_desc
    GestureAction.NONE -> R.string.gesture_action_none
}

/**
 * Returns the resource id of the trigger's display name, which covers every trigger including
 * NONE.
 */
fun GestureTrigger.labelRes(): Int = when (this) {
    GestureTrigger.SINGLE_FINGER_TOUCH_SLIDE -> R.string.gesture_trigger_single_finger_touch_slide
    GestureTrigger.TWO_FINGER_TAP -> R.string.gesture_trigger_two_finger_tap
    GestureTrigger.TWO_FINGER_DOUBLE_TAP -> R.string.gesture_trigger_two_finger_double_tap
    GestureTrigger.TWO_FINGER_LONG_PRESS -> R.string.gesture_trigger_two_finger_long_press
    GestureTrigger.THREE_FINGER_TAP -> R.string.gesture_trigger_three_finger_tap
    GestureTrigger.THREE_FINGER_DOUBLE_TAP -> R.string.gesture_trigger_three_finger_double_tap
    GestureTrigger.THREE_FINGER_LONG_PRESS -> R.string.gesture_trigger_three_finger_long_press
    GestureTrigger.THREE_FINGER_SWIPE_DOWN -> R.string.gesture_trigger_three_finger_swipe_down
    GestureTrigger.THREE_FINGER_SWIPE_UP -> R.string.gesture_trigger_three_finger_swipe_up
    GestureTrigger.THREE_FINGER_SWIPE_LEFT -> R.string.gesture_trigger_three_finger_swipe_left
    GestureTrigger.THREE_FINGER_SWIPE_RIGHT -> R.string.gesture_trigger_three_finger_swipe_right
    GestureTrigger.FOUR_FINGER_TAP -> R.string.gesture_trigger_four_finger_tap
    GestureTrigger.SINGLE_FINGER_LONG_PRESS -> R.string.gesture_trigger_single_finger_long_press
    GestureTrigger.QUICK_PINCH -> R.string.gesture_trigger_quick_pinch
    GestureTrigger.NONE -> R.string.gesture_trigger_none
}
