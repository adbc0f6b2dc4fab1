package com.zennelin.tv

/** 决策输入快照。 */
data class PrefetchSnapshot(
    val playing: Boolean,
    val inFeed: Boolean, // false 时不预热下一部
    val fraction: Double,
    val seriesId: String,
    val episodes: List<Episode>,
    val episodeIndex: Int,
    val feed: List<Series>,
    val feedIndex: Int,
)
