@file:JvmName("TvStoreKt")
package com.zennelin.tv

// Keeps the reset time ahead of the last stored time unless the clocks drifted more than five minutes apart.
fun recommendationResetWatermark(systemNow:Long,clockOffset:Long,lastTime:Long):Long{
    val clockNow=(systemNow+clockOffset).coerceAtLeast(0)
    // lastTime 1000, clockNow 900 gives 1001; lastTime 400000, clockNow 0 gives 0.
    return maxOf(clockNow,if(kotlin.math.abs(lastTime-clockNow)>300_000L)clockNow else lastTime+1)
}
