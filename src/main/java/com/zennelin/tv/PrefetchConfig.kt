/*
 * Holds the prefetch byte budgets, progress thresholds and pacing, and checks them at
 * construction. It maps a playback fraction to a tier, and a tier to a byte budget.
 */
package com.zennelin.tv

/**
 * 静态参数。L1 为轻预热字节数，L2 给高码率。
 * 阈值两级：≥nextSeriesFraction 才预热下一部，≥upgradeFraction 把预热升到 L2。
 */
class PrefetchConfig(
    val enabled: () -> Boolean = { true },
    val l1Bytes: Long = 4L shl 20,
    val l2Bytes: Long = 30L shl 20,
    val nextSeriesFraction: Double = 0.30,
    val upgradeFraction: Double = 0.60,
    val dedupeMillis: Long = 60_000,
    val maxTargets: Int = 4, // 单次快照最多排这么多个新任务
    val blockPauseMillis: Long = 40, // 每读完一块后的暂停时长
) {
    init {
        require(l1Bytes > 0 && l2Bytes >= l1Bytes) { "预缓冲层级字节数无效" }
        require(nextSeriesFraction in 0.0..1.0 && nextSeriesFraction <= upgradeFraction && upgradeFraction <= 1.0) {
            "预缓冲阈值无效"
        }
    }

    // At the defaults, a fraction of 0.59 gives L1 (4 MiB) and 0.60 gives L2 (30 MiB).
    fun tierFor(fraction: Double) = if (fraction >= upgradeFraction) PrefetchTier.L2 else PrefetchTier.L1

    fun bytesFor(tier: PrefetchTier) = if (tier == PrefetchTier.L2) l2Bytes else l1Bytes
}
