/*
 * Declares the network operations that prefetching needs: quality lookup, first-episode lookup for
 * a series, and tiered streaming that polls a stop callback.
 */
package com.zennelin.tv

/**
 * 传输端口：取清晰度、取首集、按层级的流式预热。
 * [stream] 通过 [shouldContinue] 判断是否继续。
 */
interface PrefetchTransport {
    fun qualities(episodeId: String, seriesId: String): Boolean

    fun firstEpisode(seriesId: String): String?

    fun stream(
        episodeId: String,
        seriesId: String,
        quality: String,
        tier: PrefetchTier,
        shouldContinue: () -> Boolean,
    ): WarmOutcome
}
