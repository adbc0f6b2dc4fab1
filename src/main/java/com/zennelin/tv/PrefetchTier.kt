package com.zennelin.tv

/** 预缓冲层级：L1 轻预热，L2 给高码率。 */
enum class PrefetchTier { L1, L2 }
