/*
 * Describes one planned prefetch, with its dedupe key and byte cap.
 */
package com.zennelin.tv

data class PrefetchTarget(
    val key: String,
    val seriesId: String,
    val episodeId: String?, // null=下一部首集（自取）
    val tier: PrefetchTier,
    val maxBytes: Long,
)
