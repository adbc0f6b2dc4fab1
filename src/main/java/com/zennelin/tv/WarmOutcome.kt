package com.zennelin.tv

/**
 * Result of warming one episode, identified by (seriesId, episodeId).
 *
 * @param pulledBytes bytes fetched.
 * @param totalBytes bytes planned for the tier.
 * @param degraded whether the warm fell short of the plan.
 * @param millis time this warm call took.
 * @param error short reason string, if any.
 */

data class WarmOutcome(
    val seriesId: String,
    val episodeId: String,
    val tier: PrefetchTier,
    val pulledBytes: Long,
    val totalBytes: Long,
    val degraded: Boolean,
    val millis: Long,
    val error: String?,
)
