package com.zennelin.tv

/** 播放进度。 */
data class Progress(
    val series: Series,
    val episodeId: String,
    val episodeNumber: Int,
    val positionMs: Long,
    val durationMs: Long,
    val completed: Boolean,
    val updatedAt: Long,
    val source: String = "tv",
)
