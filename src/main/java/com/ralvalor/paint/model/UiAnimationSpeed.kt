package com.ralvalor.paint.model

/**
 * UIのアニメーション速度。
 *
 * [id] は保存用の文字列で、不明な値は [fromId] で NORMAL として扱う。
 */
enum class UiAnimationSpeed(val id: String) {
    NORMAL("normal"),
    FAST("fast"),
    OFF("off");

    companion object {
        /**
         * A null id also falls back to NORMAL, the same as unknown ones.
         */
        fun fromId(id: String?): UiAnimationSpeed =
            entries.firstOrNull { it.id == id } ?: NORMAL
    }
}
