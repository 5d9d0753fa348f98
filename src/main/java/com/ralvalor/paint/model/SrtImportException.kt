package com.ralvalor.paint.model

/** Why an SRT storyboard could not be imported. */
class SrtImportException(val reason: Reason) : Exception(reason.name) {
    enum class Reason { INVALID, TOO_LARGE, OVERLAP, FRAME_COLLISION }
}
