/*
 * Holds storyboard UI state as Compose snapshot-backed properties, so composables that read them
 * recompose when they change; trackId, generation and probed are plain fields that trigger no
 * recomposition. reset puts every field back to its initial value and increments generation.
 */
package com.ralvalor.paint.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralvalor.paint.model.SrtCue
import com.ralvalor.paint.model.StoryboardFrame

/**
 * 故事板的可观测 UI 状态(cues/fps/importing/帧序列/轨道)。
 */
class StoryboardState {
    /** 字幕 cue 列表。 */
    var cues: List<SrtCue> by mutableStateOf(emptyList())

    /** 帧率,默认 12。 */
    var fps: Int by mutableStateOf(12)

    /** 是否正在导入。 */
    var importing: Boolean by mutableStateOf(false)

    /**
     * 故事板帧序列。
     */
    var frames: List<StoryboardFrame> by mutableStateOf(emptyList())

    /**
     * 是否为单帧模式。
     */
    var singleFrameMode: Boolean by mutableStateOf(false)

    /**
     * 轨道下标,-1 表示无。
     */
    var trackIndex: Int by mutableStateOf(-1)

    /**
     * 轨道 id,0 表示无。
     */
    var trackId: Long = 0L

    /**
     * 每次 [reset] 递增的世代计数。
     */
    @Volatile var generation: Int = 0

    /**
     * 是否已探测过故事板数据。
     */
    var probed: Boolean = false

    /**
     * 清空所有故事板状态并递增 generation。
     */
    fun reset() {
        // Incremented before the clears; ++ on a volatile field is a separate read and write, not
        // one atomic step.
        generation++
        cues = emptyList()
        importing = false
        // Matches the declared default of 12.
        fps = 12
        probed = false
        singleFrameMode = false
        frames = emptyList()
        trackIndex = -1
        trackId = 0L
    }
}
