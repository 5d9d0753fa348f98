/*
 * Classifies preference keys by name so backup code can tell stylus settings and shortcut bindings
 * apart from other preferences. A fixed set of exact stylus key names works together with a prefix
 * rule, and the shortcut check builds on the stylus check.
 */
package com.ralvalor.paint.model

object BackupPreferenceKeys {
    /**
     * Exact-match names only; a key missing from this set still counts as stylus if it starts with
     * the stylus_ prefix.
     */
    private val stylusKeys = setOf(
        "penOnlyMode",
        "penModeSingleFingerPanEnabled",
        "penModeStylusEyedropperEnabled",
        "pressureCurvePreset",
        "pressureControlPoints",
        "pressure_curve",
        "stylusHapticsEnabled",
        "stylusHapticsIntensity",
        "stylusAudioEnabled",
        "stylusAudioVolume",
        "stylusAudioType",
        "stylusStrokePredictionEnabled",
        "stylusFrontBufferPreviewEnabled",
        "frontBufferPredictionEnabled",
        "stylusPredictionLastAlgorithm",
        "oppoPencilModelMode",
        "oppoDoubleTapAction",
        "oppoSlideAction",
        "oppoSlideSensitivity",
        "oppoInPenHapticsEnabled",
        "samsungSideButtonErase",
        "samsungSingleClickAction",
        "samsungDoubleClickAction",
        "samsungLongPressAction",
        "huaweiPencilModelMode",
        "huaweiDoubleTapAction",
        "huaweiSqueezeAction",
        "huaweiSingleClickAction",
        "huaweiLongPressAction",
        "huaweiSideButtonErase",
        "huaweiHapticsEnabled",
        "honorPencilModelMode",
        "honorDoubleTapAction",
        "honorSingleClickAction",
        "honorSideButtonErase",
        "honorHapticsEnabled",
        "xiaomiPencilModelMode",
        "xiaomiPrimaryButtonAction",
        "xiaomiSecondaryButtonAction",
        "xiaomiFocusButtonAction",
        "xiaomiDoubleTapAction",
        "xiaomiSideButtonErase",
        "xiaomiSqueezeAction",
        "xiaomiSlideAction",
        "xiaomiSlideSensitivity",
        "xiaomiInPenHapticsEnabled",
        "vivoPencilModelMode",
        "vivoDoubleTapAction",
        "vivoPrimaryClickAction",
        "vivoSecondaryClickAction",
        "vivoSideButtonErase",
        "vivoWritingVibrateEnabled",
        "genericStylusEnabled",
        "genericPrimaryButtonAction",
        "genericSecondaryButtonAction",
        "genericSideButtonErase"
    )

    /**
     * Case-sensitive: "stylusAudioVolume" matches through the set and "stylus_foo" through the
     * prefix, but "Stylus_foo" and "StylusAudioVolume" return false.
     */
    fun isStylus(key: String): Boolean = key in stylusKeys || key.startsWith("stylus_")

    /**
     * Adds the single key shortcut_bindings to the stylus rule, so every key that isStylus accepts
     * is also accepted here.
     */
    fun isShortcutOrStylus(key: String): Boolean = key == "shortcut_bindings" || isStylus(key)
}
