/*
 * Sums the time spent playing across successive update calls and flags an explicit next as a quick
 * skip when the total is between 1 and 9,999 ms.
 */
package com.zennelin.tv

class RecommendationWatch {
    private var lastAt: Long? = null
    private var playing = false
    var watchMs = 0L
        private set

    fun update(now: Long, isPlaying: Boolean) {
        lastAt?.let { previous -> if (playing) watchMs += (now - previous).coerceAtLeast(0) }
        lastAt = now
        playing = isPlaying
    }

    fun isQuickSkip(explicitNext: Boolean): Boolean = explicitNext && watchMs in 1..9_999
}
