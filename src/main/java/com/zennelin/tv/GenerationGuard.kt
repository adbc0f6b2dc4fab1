package com.zennelin.tv

import java.util.concurrent.atomic.AtomicLong

/**
 * Generation counter: each new request takes a token from [next], and a result may only be
 * committed while its token is still current; anything older is stale and ignored.
 */
class GenerationGuard {
    /**
     * Atomic increments keep tokens from concurrent next() calls unique and rising. The first
     * token is 1.
     */
    private val generation = AtomicLong(0)

    /** Starts a new generation and returns it. */
    fun next(): Long = generation.incrementAndGet()

    /** `true` only for the currently active generation. */
    fun isCurrent(token: Long): Boolean = token == generation.get()
}
