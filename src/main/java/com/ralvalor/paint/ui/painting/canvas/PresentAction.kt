package com.ralvalor.paint.ui.painting.canvas

/** What the real-ink controller does with a baked frame (see [decidePresentAction]). */
internal enum class PresentAction {
    /** Hand the frame to the front buffer. */
    SUBMIT,
    /** Not every tile is baked yet: try again on the next frame. */
    RETRY,
    /** The frame belongs to another stroke or the hold is gone. */
    DROP,
}
