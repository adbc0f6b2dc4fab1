/*
 * Turns a playback snapshot into new prefetch targets. plan builds the next-episode and
 * next-series candidates in priority order, then filters them through a time-stamped key map that
 * persists across calls. reset empties that map, and scheduledKeys returns a copy of it.
 */
package com.zennelin.tv

/**
 * 触发决策核心，纯计算。
 *   1. 关闭或未在播放时不排任何任务；
 *   2. 规模：单次最多 [PrefetchConfig.maxTargets] 个；
 *   3. 优先级：下一集 > 下一部（≥ [PrefetchConfig.nextSeriesFraction]）；
 *   4. 触发幂等：[PrefetchConfig.dedupeMillis] 内同 key 不重复排；
 *   5. 非 feed 模式不排下一部；末集/末部无目标。
 * plan 只回 [PrefetchTarget]，不提交任务。
 */
class PrefetchPlanner(
    private val config: PrefetchConfig,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // key -> 最近一次被规划为新任务的时刻；同步块保护。
    private val scheduled = LinkedHashMap<String, Long>()

    fun plan(snapshot: PrefetchSnapshot): List<PrefetchTarget> {
        if (!config.enabled() || !snapshot.playing) return emptyList()
        // Clamping keeps out-of-range progress usable: a fraction of 1.4 is treated as 1.0 and
        // picks L2.
        val fraction = snapshot.fraction.coerceIn(0.0, 1.0)
        // 候选集合按优先级给出，顺序：下一集 → 下一部。
        val wanted = ArrayList<PrefetchTarget>()
        // getOrNull gives nothing on the last episode, so no episode candidate is added.
        snapshot.episodes.getOrNull(snapshot.episodeIndex + 1)?.let { ep ->
            wanted.add(target(snapshot.seriesId, ep.id, config.tierFor(fraction)))
        }
        if (snapshot.inFeed && fraction >= config.nextSeriesFraction) {
            val next = snapshot.feed.getOrNull(snapshot.feedIndex + 1)
            if (next != null) wanted.add(target(next.id, null, config.tierFor(fraction)))
        }
        val fresh = mutableListOf<PrefetchTarget>()
        val at = now()
        synchronized(scheduled) {
            // Expired keys are dropped first: with 60000 ms, a key stamped at 0 can be planned
            // again at 60001.
            scheduled.entries.removeIf { (_, t) -> at - t > config.dedupeMillis }
            for (t in wanted) {
                if (fresh.size >= config.maxTargets) break
                if (t.key in scheduled) continue // 重复：触发幂等
                scheduled[t.key] = at
                fresh += t
            }
        }
        return fresh
    }

    fun reset() = synchronized(scheduled) { scheduled.clear() }

    fun scheduledKeys(): Set<String> = synchronized(scheduled) { scheduled.keys.toSet() }

    // The tier is part of the key, so an earlier L1 target does not block the L2 upgrade of the
    // same episode.
    private fun target(seriesId: String, episodeId: String?, tier: PrefetchTier) =
        PrefetchTarget(
            key = "$seriesId/${episodeId ?: '-'}/$tier",
            seriesId = seriesId,
            episodeId = episodeId,
            tier = tier,
            maxBytes = config.bytesFor(tier),
        )
}
