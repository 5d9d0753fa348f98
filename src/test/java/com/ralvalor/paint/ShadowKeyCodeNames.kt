package com.ralvalor.paint

import android.view.KeyEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowKeyEvent

/**
 * The host's part: `KeyEvent.keyCodeToString` ends in a native lookup of the key's name, which
 * Robolectric leaves empty, so a key was named by its number ("54" for Z). This names it as the
 * device does, from KeyEvent's KEYCODE_ constants. Registered for every run in robolectric.properties.
 */
@Implements(KeyEvent::class)
class ShadowKeyCodeNames : ShadowKeyEvent() {
    companion object {
        @JvmStatic @Implementation
        fun nativeKeyCodeToString(keyCode: Int): String? = KeyEvent::class.java.fields
            .find { it.name.startsWith("KEYCODE_") && it.type == Int::class.javaPrimitiveType && it.getInt(null) == keyCode }
            ?.name?.removePrefix("KEYCODE_")
    }
}
