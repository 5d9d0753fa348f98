/*
 * Static helpers that each make one Android platform call, either building a graphics, surface or
 * accessibility object or setting an EditorInfo field, so callers reach these APIs through one
 * static method. The methods keep no state and can be called in any order.
 */
package androidx.emoji2.text.flatbuffer;

import android.graphics.HardwareBufferRenderer;
import android.graphics.HardwareRenderer;
import android.hardware.HardwareBuffer;
import android.view.SurfaceControl;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final /* synthetic */ class Utf8Old$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ HardwareBufferRenderer m(HardwareBuffer hardwareBuffer) {
        return new HardwareBufferRenderer(hardwareBuffer);
    }

    public static /* synthetic */ HardwareRenderer m() {
        return new HardwareRenderer();
    }

    public static /* synthetic */ SurfaceControl.Builder m_2() {
        return new SurfaceControl.Builder();
    }

    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static /* synthetic */ void m_3() {
    }

    /**
     * The field gets the same array reference, so later changes to the array show through
     * editorInfo, and a null array is stored as given.
     */
    public static /* synthetic */ void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
