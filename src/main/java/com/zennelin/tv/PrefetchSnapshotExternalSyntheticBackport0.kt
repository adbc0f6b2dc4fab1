package com.zennelin.tv

// R8 生成的空占位类。
class `PrefetchSnapshot$$ExternalSyntheticBackport0`
